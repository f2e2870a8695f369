/*
 * Wraps one budget-control scheme held as a key/value map and turns its stored field ids into
 * field numbers, dimension mappings and a parsed filter. The constructor collects every Long value
 * in the map, resolves them all in one query into propValues, and the field getters then translate
 * scheme keys through that cache. It also loads the metric member, fills the three user-defined
 * dimension maps, rewrites and parses the condition into a QFilter, and reads the priority.
 * hasMapping fills hasMappings, loadMapping loads mapping objects for those ids, and mapping looks
 * one up by a member's dimension number, so the calls must run in that order.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

/**
 *
 * 控制单据配置对象模型
 *
 */
public class BgControlScheme implements Serializable {

    private static final long serialVersionUID = 451875361685820681L;

    private static final Log log = LogFactory.getLog(BgControlScheme.class);

    /**
     * 预算单据配置
     */
    private Map<String, Object> schema;
    /**
     * 字段明细
     */
    private Map<Long, String> propValues = Maps.newHashMapWithExpectedSize(32);

    /**
     * 度量编码
     */
    private Member metric = null;

    private LogStats stats;

    /**
     * Throws when schema is null. The field id cache is filled before the metric and user-defined
     * steps, because both of them look field ids up in propValues.
     */
    public BgControlScheme(String entityNumber, BizModel model, Map<String, Object> schema, LogStats stats) {
        this.schema = schema;
        this.stats = stats;
        if (this.schema == null) {
            throw new KDBizException(ResManager.loadKDString("预算单据映射配置不能为空", "BgControlScheme_0", "epm-eb-business", new Object[0]));
        }
        List<Dimension> dimensions = model.getDimensions();
        String propKey = null;
        String dimIdKey = null;
        Long dimId = 0L;
        Long field = null;
        Dimension dimension = null;
        // Indexes user-defined dimensions by the slot key the later loop builds: replaceFirst
        // turns a field mapping such as dim3 into userdefined3.
        Map<String, Dimension> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension _dimension : dimensions) {
            if (BgDimensionServiceHelper.hasUserDefinedDimension(_dimension)) {
                propKey = _dimension.getFieldMapped().replaceFirst("dim", "userdefined");
                dimensionMap.put(propKey, _dimension);
            }
        }

        //初始化所有用到的字段
        Set<Long> propIds = Sets.newHashSetWithExpectedSize(schema.size());
        // Only Long values count as field ids, so String entries such as fnumber or fqfilter are
        // skipped, and a set collapses ids shared by several keys.
        for (Object value : schema.values()) {
            if (value instanceof Long) {
                propIds.add((Long) value);
            }
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_eb_bgcontrolbizreg where ");
        sql.appendIn("fid", propIds.toArray(new Object[propIds.size()]));
        try (DataSet propDs = DB.queryDataSet("querytstructofbill", BgBaseConstant.epm, sql)) {
            for (Row row : propDs) {
                // An id with no row in the table stays unmapped, so later getters return null for
                // it rather than throwing.
                propValues.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }

        // metric stays null when fmetricfield is null or zero, or when the metric table has no row
        // for that id.
        Long metricId = (Long) schema.get("fmetricfield");
        if (metricId != null && metricId != 0) {
            String metricSql = "select fid, fnumber from " + SysDimensionEnum.Metric.getMemberTreetable() + " where fid = ?";

            try (DataSet metricDs = DB.queryDataSet("queryMetric", BgBaseConstant.epm, metricSql, new Object[]{metricId})) {
                if (metricDs != null && metricDs.hasNext()) {
                    Row row = metricDs.next();
                    metric = new Member(metricId);
                    metric.setNumber(row.getString("fnumber"));
                }
            }
        }
        //兼容普通预算模型
        //userdefined1,userdefined2,userdefined3和uesrdefined1ext,uesrdefined2ext,uesrdefined3ext
        for (int i = 1; i <= 6; i++) {
            propKey = "userdefined" + i;
            dimIdKey = "fuserdefineddimid" + i;
            field = (Long) schema.get("fuserdefined" + i + "fieldid");
            if (field != null && field != 0) {
                dimId = (Long) schema.get(dimIdKey);
                if (dimId != null && dimId != 0) {
                    dimension = model.getDimension(dimId);
                } else {
                    dimension = dimensionMap.get(propKey);
                }
                if (dimension != null) {
                    userDefendDimIdMap.put(propKey, dimension.getId());
                    userDefendDimNumMap.put(dimension.getNumber(), propKey);
                    userDefendPropMap.put("userdefined" + dimension.getNumber(), propValues.get(field));//泛预算使用的key
                    field = (Long) schema.get("fuserdefined" + i + "fieldextid");
                    if (field != null && field != 0) {
                        userDefendPropMap.put("userdefined" + dimension.getNumber() + "ext", propValues.get(field));
                    }
                }
            }
        }

        // Runs after the slot loop and is given the entity number, because gl_voucher conditions
        // need their property names restored after parsing.
        setCondition(entityNumber, (String) schema.get("fqfilter"));

        // Only the first character is parsed, so a value like 2xyz yields priority 2; a non-digit
        // first character makes parseInt throw NumberFormatException. An empty value leaves
        // priority at 0.
        String priority = (String) schema.get("fpriority");
        if (StringUtils.isNotEmpty(priority)) {
            setPriority(Integer.parseInt(priority.substring(0, 1)));
        }
    }

    public String getNumber() {
        return (String) schema.get("fnumber");
    }

    /**
     * 获取组织字段
     *
     * @return
     */
    public String getOrgUnitFields() {
        // Required field: throws when the id is missing or zero, but still returns null if the id
        // was not found by the constructor's query.
        Long value = (Long) schema.get("fentryfieldid");
        if (value == null || value.longValue() == 0) {
            throw new KDBizException(ResourceUtils.notDimensionMapping());
        }
        return propValues.get(value);
    }

    //获取组织动态字段
    public String getOrgUnitExtFields() {
        // Optional field: returns null when unset instead of throwing, unlike getOrgUnitFields.
        Long value = (Long) schema.get("fentryfieldextid");
        return (value == null || value.longValue() == 0) ? null : propValues.get(value);
    }

    /**
     * 获取科目字段
     *
     * @return
     */
    public String getAccountFields() {
        Long value = (Long) schema.get("faccountfieldid");
        if (value == null || value.longValue() == 0) {
            throw new KDBizException(ResourceUtils.notDimensionMapping());
        }
        return propValues.get(value);
    }

    /**
     * 获取科目动态属性字段
     *
     * @return
     */
    public String getAccountExtFields() {
        Long value = (Long) schema.get("faccountfieldextid");
        return (value == null || value.longValue() == 0) ? null : propValues.get(value);
    }

    /**
     * 获取币种字段
     *
     * @return
     */
    public String getCurrencyFields() {
        Long value = (Long) schema.get("fcurrencyfieldid");
        if (value == null || value.longValue() == 0) {
            throw new KDBizException(ResourceUtils.notDimensionMapping());
        }
        return propValues.get(value);
    }

    /**
     * 获取币种动态属性字段
     *
     * @return
     */
    public String getCurrencyExtFields() {
        Long value = (Long) schema.get("fcurrencyfieldextid");
        return (value == null || value.longValue() == 0) ? null : propValues.get(value);
    }

    /**
     * 获取日期字段
     *
     * @return
     */
    public String getPeriodFields() {
        // The period field is read from fyearfieldid and is required, like organization, account
        // and currency.
        Long value = (Long) schema.get("fyearfieldid");
        if (value == null || value.longValue() == 0) {
            throw new KDBizException(ResourceUtils.notDimensionMapping());
        }
        return propValues.get(value);
    }

    /**
     * 获取方案字段
     *
     * @return
     */
    public String getChangeTypeField() {
        Long value = (Long) schema.get("fchangetypefield");
        return (value == null || value.longValue() == 0) ? null : propValues.get(value);
    }

    /**
     * 变动方案动态属性字段
     *
     * @return
     */
    public String getChangeTypeExtField() {
        Long value = (Long) schema.get("fchangetypefieldextid");
        return (value == null || value.longValue() == 0) ? null : propValues.get(value);
    }

    /**
     * 获取度量
     *
     * @return
     */
    public Member getMetricField() {
        return metric;
    }

    /**
     * Declared below the constructor, but Java runs field initializers before the constructor
     * body, so these maps already exist when the constructor fills them.
     */
    private Map<String, Long> userDefendDimIdMap = new HashMap<>();

    public Map<String, Long> getUserDefendDimIdMap() {
        return userDefendDimIdMap;
    }

    private Map<String, String> userDefendDimNumMap = new HashMap<>();

    public Map<String, String> getUserDefendDimNumMap() {
        return userDefendDimNumMap;
    }

    private Map<String, String> userDefendPropMap = new HashMap<>();

    public Map<String, String> getUserDefendPropMap() {
        return userDefendPropMap;
    }

    /**
     * Looks up the key built by getUserDefendExtKey, which has the same userdefined + number + ext
     * format the constructor writes, so an unconfigured ext field or a null dimension gives null.
     */
    public String getUserDefendExt(Dimension userDefendDimension) {
        return (userDefendDimension != null) ? userDefendPropMap.get(getUserDefendExtKey(userDefendDimension)) : null;
    }

    /**
     * Key format matches the non-ext keys the constructor writes into userDefendPropMap.
     */
    public static String getUserDefendKey(Dimension userDefendDimension) {
        return (userDefendDimension != null) ? ("userdefined" + userDefendDimension.getNumber()) : null;
    }

    public static String getUserDefendExtKey(Dimension userDefendDimension) {
        return (userDefendDimension != null) ? ("userdefined" + userDefendDimension.getNumber() + "ext") : null;
    }

    /**
     * 存在映射的维度
     */
    private Map<String, Long> hasMappings = new HashMap<>();

    /**
     * Keyed by dimension number with mapping id values; filled only by hasMapping and never
     * cleared, so repeated calls add or overwrite entries.
     */
    public Map<String, Long> getHasMappings() {
        return hasMappings;
    }

    /**
     * 需使用的所有映射
     */
    private Map<Long, BgItemMapping> mappings = new HashMap<>();

    public Map<Long, BgItemMapping> getMappings() {
        return mappings;
    }

    /**
     * 是否存在映射设置
     *
     * @param model
     * @return
     */
    public boolean hasMapping(BizModel model) {
        // Records one mapping id per dimension whose scheme key holds a non-zero id. The four
        // system dimensions use fixed keys, and user-defined dimensions are found one of two ways
        // depending on the model type.
        if (model == null || model.getDimensions() == null) {
            return false;
        }
        //实体维度
        Long mapId = (Long) schema.get("fentrydimsionmapid");
        if (mapId != null && mapId != 0) {
            getHasMappings().put(SysDimensionEnum.Entity.getNumber(), mapId);
        }
        //科目维度
        mapId = (Long) schema.get("faccountdimsionmapid");
        if (mapId != null && mapId != 0) {
            getHasMappings().put(SysDimensionEnum.Account.getNumber(), mapId);
        }
        //货币维度
        mapId = (Long) schema.get("fcurrencydimsionmapid");
        if (mapId != null && mapId != 0) {
            getHasMappings().put(SysDimensionEnum.Currency.getNumber(), mapId);
        }
        //方案
        mapId = (Long) schema.get("fchangetypedimsionmapid");
        if (mapId != null && mapId != 0) {
            getHasMappings().put(SysDimensionEnum.ChangeType.getNumber(), mapId);
        }

        // For this model type the slot index comes from the dimension's own field mapping, e.g.
        // dim4 gives fuserdefined4dimsionmapid. The other branch instead walks slots 1 to 6 and
        // resolves each dimension through fuserdefineddimid i.
        if (model.isEBByModel()) {
            for (Dimension dimension : model.getDimensions()) {
                if (!BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                    continue;
                }
                String index = dimension.getFieldMapped().replaceFirst("dim", "");
                String userDefinedMap = "fuserdefined" + index + "dimsionmapid";
                mapId = (Long) schema.get(userDefinedMap);
                if (mapId != null && mapId != 0) {
                    getHasMappings().put(dimension.getNumber(), mapId);
                }
            }
        } else {
            for (int i = 1; i <= 6; i++) {
                String userDefinedMap = "fuserdefined" + i + "dimsionmapid";
                String dimIdKey = "fuserdefineddimid" + i;
                Long dimId = (Long) schema.get(dimIdKey);
                mapId = (Long) schema.get(userDefinedMap);
                if (mapId != null && mapId != 0) {
                    Dimension dimension = model.getDimension(dimId);
                    if (dimension != null) {
                        getHasMappings().put(dimension.getNumber(), mapId);
                    }
                }
            }
        }
        log.info("budget-control-log : --" + JSONUtils.toString(getHasMappings()));
        // True when at least one dimension has a mapping configured.
        return !getHasMappings().isEmpty();
    }

    /**
     * 加载维度映射对象
     *
     * @param model
     */
    public void loadMapping(BizModel model) {
        // Uses the ids gathered by hasMapping, so calling it first loads nothing; results are
        // merged into mappings rather than replacing it.
        stats.addInfo("begin-load-mapping.");
        //查询缓存中的所有映射及映射配置
        Set<Long> mappingIds = new HashSet<>();
        mappingIds.addAll(getHasMappings().values());
        Map<Long, BgItemMapping> mappings = BgMemMappingServiceHelper.queryCacheByMapping(model, mappingIds);
        if (mappings != null) {
            getMappings().putAll(mappings);
        }
        stats.add("end-load-mapping.");
    }

    /**
     * //判断用的是成员编码还是成员值 equalsNumber：true:传入member只有成员编码，member的值会根据member的编码取值，member对象的成员值无效
     * //false:传入有member成员值，member.value 有效，member编码无效
     *
     * @param member
     * @return 维度与比较维度的成员
     */
    public Member[] mapping(boolean equalsNumber, Member member, Map<String, Object> propValueMap) {
        // Returns a pair whose slot 0 is the budget-side member and slot 1 the actual-side member,
        // both starting as the input member. It returns that pair unchanged when the member is
        // null, has no dimension, is already mapped, has no mapping id for its dimension, or, in
        // value mode, has no id. In number mode an empty member number throws.
        Member[] members = new Member[2];
        //默认不做映射的值
        members[0] = member;
        members[1] = member;
        if (member == null || member.getDimension() == null || member.isMapping()) {
            if (member != null) {
                stats.add("member isMapping.(id=" + member.getId() + ", number=" + member.getNumber() + ")");
            }
            return members;
        }
        //判断是否存在映射
        if (getHasMappings().isEmpty()) {
            return members;
        }
        Long mappingId = getHasMappings().get(member.getDimension().getNumber());
        if (mappingId == null || mappingId == 0) {
            return members;
        }
        //成员编码或成员值存在性校验
        if(equalsNumber){
            if(StringUtils.isEmpty(member.getNumber())){
                throw new KDBizException(ResManager.loadResFormat("维度(%1)成员编码不能为空", "BgControlScheme_1", "epm-eb-business", new Object[]{member.getDimension().getNumber()}));
            }
        }else{
            if(member.getId()==null||member.getId()==0){
                return members;
            }
        }

        BgItemMapping mapping = getMappings().get(mappingId);

        // A mapping id whose object was never loaded by loadMapping falls through to the else
        // branch and returns the unmapped pair.
        if (mapping != null) {
            mapping.setStats(stats);
            long begin = System.nanoTime();
            members = mapping.mapping(equalsNumber, this, member, propValueMap);
            // Logging is guarded so a failure while serializing the result cannot abort the
            // mapping.
            try {
                log.info(member.getDimension().getNumber() + " is mapping, use=" + LogUtils.use(begin)
                        + " _member = " + JSONUtils.toString(members));
            } catch (Throwable ex) {
                log.info("", ex);
            }
            // Mapped members get the input's dimension; a null slot is kept as null and only
            // logged.
            if (members[0] != null) {
                members[0].setDimension(member.getDimension());
            } else {
                stats.addInfo("no member budget mapping. memberNumber = " + member.getNumber());
            }
            if (members[1] != null) {
                members[1].setDimension(member.getDimension());
            } else {
                stats.addInfo("no member actual mapping. memberNumber = " + member.getNumber());
            }
        } else {
            stats.addInfo("no mapping. dimensionNumber = " + member.getDimension().getNumber());
        }
        return members;
    }

    /**
     * 条件
     */
    private String condition = null;

    /**
     * 条件设置
     * @param entityNumber
     * @param condition
     */
    private void setCondition(String entityNumber, String condition) {
        // The filter is reset first, so an empty condition leaves no filter. The stored condition
        // keeps the rewritten text, and a parse failure throws with that rewritten text.
        this.condition = condition;
        setFilter(null);
        if (StringUtils.isNotEmpty(this.condition)) {
            this.condition = parseCondition(this.condition);
            try {
                setFilter(QFilter.of(this.condition));
            } catch (Throwable ex) {
                log.warn("condition parse error:" + this.condition);
                log.warn("condition parse error:", ex);
                throw new KDBizException(ResManager.loadResFormat("维度匹配规则的适用条件(%1)解析不正确，请检查", "BgControlScheme_2", "epm-eb-business", new Object[]{this.condition}));
            }
            //凭证单据需将替换后的属性名还原为原属性名
            if (getFilter() != null && ("gl_voucher".equals(entityNumber))) {
                if (getPropertyMap().containsKey(getFilter().getProperty())) {
                    getFilter().__setProperty(getPropertyMap().get(getFilter().getProperty()));
                }
                List<QFilter.QFilterNest> filters = getFilter().getNests(true);
                for (Iterator<QFilter.QFilterNest> iterator = filters.iterator(); iterator.hasNext(); ) {
                    QFilter.QFilterNest next = iterator.next();
                    if (getPropertyMap().containsKey(next.getFilter().getProperty())) {
                        next.getFilter().__setProperty(getPropertyMap().get(next.getFilter().getProperty()));
                    }
                }
            }

        }
    }

    public String getCondition() {
        return condition;
    }

    //处理其他模型自定义核算维度数字导致的问题
    private String parseCondition(String condition) {
        // Condition property paths under entries.assgrp can have segments that start with a digit;
        // those segments are prefixed with tag so QFilter.of can parse them. Example:
        // entries.assgrp.1001.number is recorded as entries.assgrp.tag1001.number mapped to the
        // original, and then every occurrence is replaced in the text.
        if (condition == null) {
            return null;
        }
        // Cleared on each call so entries from an earlier condition don't leak into this one.
        propertyMap.clear();

        Pattern pattern = Pattern.compile("[A-Za-z0-9]+[.A-Za-z0-9]+");
        Matcher matcher = pattern.matcher(condition);
        while (matcher.find()) {
            String property = matcher.group();
            if (property != null && property.startsWith("entries.assgrp")) {
                String[] tmpStr = org.apache.commons.lang3.StringUtils.split(property, '.');
                if (tmpStr != null) {
                    boolean replace = false;
                    int count = tmpStr.length;
                    for (int i = 0; i < count; i++) {
                        if (tmpStr[i] != null && tmpStr[i].length() > 0 && Character.isDigit(tmpStr[i].charAt(0))) {
                            tmpStr[i] = "tag" + tmpStr[i];
                            replace = true;
                        }
                    }
                    if (replace) {
                        getPropertyMap().put(StringUtils.join(tmpStr, '.'), property);
                    }
                }
            }
        }
        if (getPropertyMap().isEmpty()) {
            return condition;
        }
        for (Map.Entry<String, String> entry : getPropertyMap().entrySet()) {
            // Plain text replacement, so every occurrence of the original path in the condition is
            // rewritten, not only property positions.
            condition = org.apache.commons.lang3.StringUtils.replace(condition, entry.getValue(), entry.getKey());
        }
        return condition;
    }

    /**
     * 字段转换
     */
    private Map<String, String> propertyMap = new HashMap<>();

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }

    /**
     * Collects the root property and every nested filter property in encounter order, dropping
     * duplicates; an empty set when no condition was configured.
     */
    public Set<String> getCondProperty() {
        if (getFilter() == null) {
            return Collections.emptySet();
        }
        Set<String> properties = Sets.newLinkedHashSet();
        properties.add(getFilter().getProperty());
        Iterator<QFilter.QFilterNest> iterator = getFilter().getNests(true).iterator();
        while (iterator.hasNext()) {
            properties.add(iterator.next().getFilter().getProperty());
        }
        return properties;
    }

    /**
     * 条件过滤
     */
    private QFilter filter = null;

    private void setFilter(QFilter filter) {
        this.filter = filter;
    }

    //获取filter对象
    public QFilter getFilter() {
        return filter;
    }

    private int priority = 0;

    private void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Throws when the scheme has no model id or it is zero.
     */
    public Long getModelId() {
        Long value = (Long) schema.get("fmodelid");
        if (value == null || value.longValue() == 0) {
            throw new KDBizException(ResourceUtils.errorBizModel());
        }
        return value;
    }

    /**
     * Returns a new map so callers can add or remove keys without touching schema; the values
     * themselves are the same objects.
     */
    public Map<String, Object> getCloneScheme() {
        if (this.schema == null) {
            return new HashMap<>(10);
        }
        return new HashMap<>(this.schema);
    }
}
