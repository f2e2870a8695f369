/*
 * Loads business rules from the epm database and turns them into the row, range and formula
 * objects of a rule-management model. setModelPojo takes one rule id, reads every rule in that
 * rule's group and model, orders them by the number after the last colon of fnumber, and builds
 * one RuleManageRowPojo per rule, on a thread pool when there are more than 50. Each row gets its
 * use-scope ranges from getRuleRangePojoList and, when it has a formula string, a token list from
 * getFormulaPojoList. That list splits the formula at the first equals sign and tokenizes the
 * right side against the rule's member and function keys. The shared RuleCachePojo gets its
 * control-range id and dimension number before any row is built, because every row build receives
 * it.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Holds the model cache and the RuleCachePojo used by setModelPojo and each row build; the static
 * helpers take a model id and get their own cache from ModelCacheContext instead.
 */
public class RuleManageQueryOp {

    /**
     * 当前模型缓存
     */
    private final IModelCacheHelper modelCache;

    /**
     * Shared with every row build, including the ones run on the thread pool; setModelPojo writes
     * the control-range id and dimension number into it before those builds start.
     */
    private final RuleCachePojo ruleCachePojo;

    public RuleManageQueryOp(IModelCacheHelper modelCache, RuleCachePojo ruleCachePojo) {
        super();

        this.modelCache = modelCache;
        this.ruleCachePojo = ruleCachePojo;
    }

    /**
     * Returns null for an empty id or when no rule rows are found. Exceptions from a pooled row
     * build come out of Future.get as ExecutionException, and an interrupt while waiting comes out
     * as InterruptedException.
     */
    public RuleAuditPojo setModelPojo(final Long pkidLong) throws ExecutionException, InterruptedException {
        if (IDUtils.isEmptyLong(pkidLong)) {
            return null;
        }

        // 返回值对象
        final RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();

        // 表格模型实体对象
        final ModelPojo modelPojo = new ModelPojo();
        // The focus id is the rule that was asked for, which need not be the first row after
        // sorting.
        modelPojo.setFocusIdString(ObjUtils.getString(pkidLong));
        ruleAuditPojo.setModelPojo(modelPojo);


        //当前模型ID
        final Long modelIdLong = ruleCachePojo.getModelIdLong();
        // The subquery finds the requested rule's group, so the result holds every rule of that
        // group in the current model, keyed by fid.
        final String keyListString = "fid,fdescription,fstatus,fperiodoffset,fexecuterange,fusescope,fformulastring,fgroupid,fnumber,fname,fmaindimensionid,fbizctrlrangeid,fmodel";

        // 取出业务规则行查询数据
        final Map<String, Map<String, Object>> ruleIdAndRowMap = DbUtils.getColumnRowMap(getClass().getName(),
                DBRoute.of("epm"),
                StrUtils.format("select {} from t_eb_bizruleset where fgroupid = (select fgroupid from t_eb_bizruleset where fid = ?) and fmodel = ?",
                        keyListString), ObjUtils.getObjectArray(pkidLong, modelIdLong), "fid");

        // 业务规则字段信息
        List<Map<String, Object>> rowMapList = new ArrayList<>( ruleIdAndRowMap.values() );
        if (CollectionUtils.isEmpty(rowMapList)) {
            return null;
        }

        // 以规则编码排序
        final int rowMapListSizeInt = rowMapList.size();
        // Sort key: the text after the last colon of fnumber, with leading zeros removed, read as
        // an integer; for example "RULE:007" gives 7. Missing, blank or non-numeric numbers, and a
        // suffix of only zeros, which becomes empty, all get rowMapListSizeInt and go after the
        // numbered rules. Stream.sorted is stable, so rules with equal keys keep the order they
        // came from the map.
        rowMapList = rowMapList.stream().sorted(Comparator.comparing(map -> {
            final Object numberObject = map.get("fnumber");
            if (!(numberObject instanceof String)) { return rowMapListSizeInt; }

            String numberString = (String) numberObject;
            if (StringUtils.isBlank(numberString)) { return rowMapListSizeInt; }

            final String[] itemNumberStringArray = numberString.split(":");
            if (ArrayUtils.isEmpty(itemNumberStringArray)) { return rowMapListSizeInt; }

            numberString = itemNumberStringArray[itemNumberStringArray.length - 1];
            numberString = numberString.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(numberString)) { return rowMapListSizeInt; }

            return NumberUtils.createInteger(numberString);
        } )).collect(Collectors.toList());

        // 第一个业务规则对应属性
        final Map<String, Object> firstRowMap = rowMapList.get(0);

        // 业务规则控制范围维度成员ID
        final Long bizCtrlRangeIdLong = ruleCachePojo.getBizCtrlRangeIdLong();
        // The control range from the first rule is used only when the cache has none yet, so a
        // value set earlier by the caller takes precedence.
        if (bizCtrlRangeIdLong == null || bizCtrlRangeIdLong == 0) {
            ruleCachePojo.setBizCtrlRangeIdLong(ObjUtils.getLong(firstRowMap.get("fbizctrlrangeid")));
        }

        // 获取默认行维度
        final Long fmaindimensionidLong = ObjUtils.getLong(firstRowMap.get("fmaindimensionid"));
        // The main dimension must exist in the model cache; otherwise the whole load stops with a
        // KDBizException that names the dimension id.
        Dimension dimension = modelCache.getDimension(fmaindimensionidLong);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("维度未找到：%1",
                    "RuleManageQueryOp_0",
                    "epm-eb-formplugin", fmaindimensionidLong));
        }

        ruleCachePojo.setDimNumberString(dimension.getNumber());

        // 获取规则ID列表
        final List<Long> fidLongList = rowMapList.stream().map(rowMap -> ObjUtils.getLong(rowMap.get("fid"))).collect(Collectors.toList());

        // 取科目辅助属性行数据
        final List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(
                this.getClass().getName(),
                DBRoute.of("epm"),
                StrUtils.format("select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fruleid in {}",
                        DbUtils.getInValueString(fidLongList)), null
        );
        // The error map is built from the same rule rows and auxiliary rows that the table rows
        // are built from.
        ruleAuditPojo.setRuleErrorPojoMap(RuleUtils.getRuleErrorPojoMap(ruleIdAndRowMap,bizruleformulaaccMapList));

        // Custom function rows are loaded once for all rules, like the auxiliary rows, and each
        // row keeps only those whose fruleid matches its id.
        final List<Map<String, Object>> functionMapList = DbUtils.getRowMapList(
                this.getClass().getName(),
                DBRoute.of("epm"),
                StrUtils.format("select fid,fruleid,ffunctiontype,ffunctionkey,ffunctionshowstr,ffunctioninfostr from t_eb_rulefunction where fruleid in {}",
                        DbUtils.getInValueString(fidLongList)), null
        );

        // 用于存放表格数据
        List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(rowMapListSizeInt);
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);

        // 范围枚举：索引 -> 枚举
        final Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values()).collect(Collectors.toMap(rangeEnum -> String.valueOf(rangeEnum.getIndex()), rangEnum -> rangEnum));

       // Runs before any row is built, because building the ranges reads custom property values
       // from MemberPropCache.
       MemberPropCacheService.rebulid(ruleCachePojo.getModelIdLong());

        // Up to 50 rules are converted on the calling thread; larger groups are submitted to
        // RULE_CONVERT_POOL, and get() blocks on each future in submission order.
        if (rowMapListSizeInt <= 50) {
            for (final Map<String, Object> rowMap : rowMapList) {
                ruleManageRowPojoList.add(this.getRuleManageRowPojo(rowMap, ruleCachePojo,rangeEnumMap,bizruleformulaaccMapList,functionMapList));
            }
        } else {
            final List<Future<RuleManageRowPojo>> futureList = new ArrayList<>(rowMapListSizeInt);
            for (final Map<String, Object> rowMap : rowMapList) {
                futureList.add( EpmThreadPools.RULE_CONVERT_POOL.submit(() -> this.getRuleManageRowPojo(rowMap, ruleCachePojo,rangeEnumMap,bizruleformulaaccMapList, functionMapList)) );
            }
            for (final Future<RuleManageRowPojo> ruleManageRowPojoFuture : futureList) {
                // 取出运行结果
                ruleManageRowPojoList.add( ruleManageRowPojoFuture.get() );
            }

            // 规则ID的顺序
            ruleManageRowPojoList = ruleManageRowPojoList.stream()
                    .sorted(Comparator.comparing(item -> fidLongList.indexOf( ObjUtils.getLong( item.getIdString() ) )))
                    .collect(Collectors.toList());
        }

        // 左侧公式信息，只取第一行
        final RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(0);
        // The left formula comes from the first row only, when that row has a formula. Its first
        // FormulaPojo is always the left-hand member, because getFormulaPojoList adds that one first.
        final List<FormulaPojo> firstFormulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(firstFormulaPojoList)) {
            modelPojo.setLeftFormulaPojo(firstFormulaPojoList.get(0));
        }

        // 组ID
        modelPojo.setGroupIdString( ObjUtils.getString( firstRowMap.get("fgroupid") ) );

        // 设置公式编号、名称、规则默认行维度
        ruleAuditPojo.setNumber( ObjUtils.getString( firstRowMap.get("fnumber") ) );
        ruleAuditPojo.setName( ObjUtils.getString(firstRowMap.get("fname")));
        ruleAuditPojo.setMaindimensionidLong(fmaindimensionidLong);

        return ruleAuditPojo;
    }

    /**
     * Copies the plain columns, parses the period offsets and the use scope, and only when
     * fformulastring is non-blank attaches the formula tokens. The auxiliary and function lists
     * may cover several rules, so both are filtered to this row's id first.
     */
    public RuleManageRowPojo getRuleManageRowPojo(final Map<String, Object> rowMap,
                                                  final RuleCachePojo ruleCachePojo,
                                                  Map<String, RangeEnum> rangeEnumMap,
                                                  List<Map<String, Object>> bizruleformulaaccMapList,
                                                  List<Map<String, Object>> functionMapList) {

        // 表格行数据实体类对象
        final RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();

        ruleManageRowPojo.setIdString( ObjUtils.getString( rowMap.get("fid") ) );
        ruleManageRowPojo.setNumberString( ObjUtils.getString( rowMap.get("fnumber") ) );
        ruleManageRowPojo.setNoteString( ObjUtils.getString( rowMap.get("fdescription") ) );
        ruleManageRowPojo.setEnableBoolean( ObjUtils.getBoolean( rowMap.get("fstatus") ) );
        ruleManageRowPojo.setExecuterangeString( ObjUtils.getString( rowMap.get("fexecuterange") ) );

        // fperiodoffset is a JSON object from formula member key to a period offset; a missing or
        // empty column leaves the map empty, so no offset member is added for any key.
        Map<String, Long> periodOffsetsMap = new HashMap<>(10);
        final String fperiodoffsetString = Convert.toStr(rowMap.get("fperiodoffset"));
        if(StringUtils.isNotEmpty(fperiodoffsetString)){
            periodOffsetsMap = JsonUtils.readValue(fperiodoffsetString, new TypeReference<Map<String,Long>>() {});
        }

        // 使用范围
        final String fusescopeString = ObjUtils.getString(rowMap.get("fusescope"));
        final List<RuleRangePojo> ruleRangePojoList = getRuleRangePojoList(ruleCachePojo.getModelIdLong(),ruleCachePojo.getBizCtrlRangeIdLong(),fusescopeString,rangeEnumMap);
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        // The execute range is derived from the row's own executerange string, so that string must
        // be set on the row first.
        ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo,ruleCachePojo,ruleManageRowPojo.getExecuterangeString()));

        final String fformulastringString = ObjUtils.getString(rowMap.get("fformulastring"));
        // A rule without a formula still returns its ranges and execute range, but its formula
        // list is not set.
        if (StringUtils.isBlank(fformulastringString)) {
            return ruleManageRowPojo;
        }

        // Keyed by fmemberkey, the token text used in the formula; Collectors.toMap throws
        // IllegalStateException if two auxiliary rows of one rule share a key.
        final Map<String, Map<String, Object>> columnRowMap = bizruleformulaaccMapList.stream().filter(
                        bizruleformulaaccMap -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(bizruleformulaaccMap.get("fruleid"))))
                .collect(Collectors.toMap(bizruleformulaaccMap -> ObjUtils.getString(bizruleformulaaccMap.get("fmemberkey")),
                        bizruleformulaaccMap -> bizruleformulaaccMap));

        // Keyed by ffunctionkey, so a function token in the formula maps to one function row;
        // duplicate keys in one rule make toMap throw.
        final Map<String, Map<String, Object>> functionRowMap = functionMapList.stream().filter(
                        functionMap -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(functionMap.get("fruleid"))))
                .collect(Collectors.toMap(functionMap -> ObjUtils.getString(functionMap.get("ffunctionkey")),
                        functionMap -> functionMap));

        final List<FormulaPojo> formulaPojoList = getFormulaPojoList(fformulastringString, ruleCachePojo.getModelIdLong(), periodOffsetsMap, columnRowMap, functionRowMap);
        ruleManageRowPojo.setFormulaPojoList( formulaPojoList );

        return ruleManageRowPojo;
    }

    /**
     * Single-rule form of the formula build: it reads the rule, its auxiliary rows and its
     * function rows by id, and takes the model id from the rule's fmodel column rather than from a
     * cache object.
     */
    public static List<FormulaPojo> getFormulaPojoList(Long ruleIdLong) {
        final String ruleIdString = ObjUtils.getString(ruleIdLong);

        // 取出业务规则行查询数据
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList("t_eb_bizruleset", DBRoute.of("epm"),
                "select fid,fperiodoffset,fformulastring,fmodel from t_eb_bizruleset where fid = ?",
                ObjUtils.getObjectArray(ruleIdLong));

        // An unknown rule id raises a KDBizException instead of returning null.
        if (CollectionUtils.isEmpty(rowMapList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。",
                    "RelationGraphPlugin_7",
                    "epm-eb-formplugin"));
        }

        // 第一个业务规则对应属性
        Map<String, Object> rowMap = rowMapList.get(0);

        final String fformulastringString = ObjUtils.getString(rowMap.get("fformulastring"));

        Map<String, Long> periodOffsetsMap = new HashMap<>(10);
        final String fperiodoffsetString = Convert.toStr(rowMap.get("fperiodoffset"));
        if(StringUtils.isNotEmpty(fperiodoffsetString)){
            periodOffsetsMap = JsonUtils.readValue(fperiodoffsetString, new TypeReference<Map<String,Long>>() {});
        }

        // 科目辅助属性
        List<Map<String, Object>> bizruleformulaaccMapList = DbUtils.getRowMapList(
                "t_eb_bizruleformulaacc",
                DBRoute.of("epm"),
                "select fpkid,fmemberkey,fruleid,fdimenstionjsonfix,fisleft,fmemberid from t_eb_bizruleformulaacc where fruleid = ?",
                ObjUtils.getObjectArray(ruleIdLong)
        );
        // The query already limits rows to this rule, so the filter keeps all of them; the map is
        // keyed the same way as in the row build.
        final Map<String, Map<String, Object>> columnRowMap = bizruleformulaaccMapList.stream().filter(
                        bizruleformulaaccMap -> ruleIdString.equals(ObjUtils.getString(bizruleformulaaccMap.get("fruleid"))))
                .collect(Collectors.toMap(bizruleformulaaccMap -> ObjUtils.getString(bizruleformulaaccMap.get("fmemberkey")),
                        bizruleformulaaccMap -> bizruleformulaaccMap));

        // 规则自定义函数
        List<Map<String, Object>> functionMapList = DbUtils.getRowMapList(
                "t_eb_rulefunction",
                DBRoute.of("epm"),
                "select fid,fruleid,ffunctiontype,ffunctionkey,ffunctionshowstr,ffunctioninfostr from t_eb_rulefunction where fruleid = ?",
                ObjUtils.getObjectArray(ruleIdLong)
        );
        final Map<String, Map<String, Object>> functionRowMap = functionMapList.stream().filter(
                        functionMap -> ruleIdString.equals(ObjUtils.getString(functionMap.get("fruleid"))))
                .collect(Collectors.toMap(functionMap -> ObjUtils.getString(functionMap.get("ffunctionkey")),
                        functionMap -> functionMap));

        final List<FormulaPojo> formulaPojoList = getFormulaPojoList(fformulastringString, ObjUtils.getLong(rowMap.get("fmodel") ), periodOffsetsMap, columnRowMap, functionRowMap);
        return formulaPojoList;
    }

    /**
     * Returns null for a blank formula. Otherwise the first list element is the left member,
     * followed by the tokens of everything from the first equals sign onward.
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Long modelIdLong, Map<String, Long> periodOffsetsMap,
                                                        Map<String, Map<String, Object>> columnRowMap, Map<String, Map<String, Object>> functionRowMap) {
        if (StringUtils.isBlank(formulastringString)) {
            return null;
        }

        // Member pojos come from the auxiliary rows and function pojos from the function rows;
        // right-side member tokens are matched against both maps by key.
        final Map<String, FormulaPojo> formulaPojoMap = getFormulaPojoMap(periodOffsetsMap,columnRowMap);
        final Map<String, FormulaPojo> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong,functionRowMap);

        // 将 "MBR:[" "]" " " 都去掉
        final String simpleFformulastringString = StrUtils.getDbcString(formulastringString).replaceAll("MBR:\\[", "").replaceAll("]", "").replaceAll(" ", "");

        // 左侧部分公式-字符串
        final List<String> simpleFformulastringSplitStringList = Arrays.asList(simpleFformulastringString.split("="));

        // The text before the first equals sign is the left key, "A1" in the example.
        final String leftString = simpleFformulastringSplitStringList.get(0);

        // 除去等号左侧部分的键列表
        Set<String> fmemberkeyStringSet = columnRowMap.keySet().stream().filter(keyString -> !(keyString.equals(leftString))).collect(Collectors.toSet());
        final Set<String> functionKeyStringSet = functionFormulaPojoMap.keySet();
        fmemberkeyStringSet.addAll(functionKeyStringSet);

        // 公式关系
        final List<FormulaPojo> formulaPojoList = new ArrayList<>(16);

        // 左侧明细
        final FormulaPojo leftFormulaPojo = formulaPojoMap.get(leftString);
        // The left-hand pojo comes from the auxiliary rows and must exist under the left key; it
        // is marked as a leaf before being added first.
        leftFormulaPojo.setLeafBoolean(true);
        formulaPojoList.add(leftFormulaPojo);

        // 右侧不为空
        LambdaUtils.run(()->{
            if (simpleFformulastringSplitStringList.size() > 1) {
                // Takes everything after the left key, so the right text starts with the equals
                // sign: "=B2+C3" in the example, which later yields a text token "=".
                final String rightString = simpleFformulastringString.substring( leftString.length() );
                if ( StringUtils.isBlank( rightString ) ) {
                    return;
                }

                final List<FormulaPojo> rightFormulaPojoList = getFormulaPojoList( rightString, fmemberkeyStringSet );
                for ( final FormulaPojo rightFormulaPojo : rightFormulaPojoList ) {
                    if (!"member".equals(rightFormulaPojo.getTypeString())) {
                        continue;
                    }

                    // A member token is looked up first among the auxiliary members and then among
                    // the functions, and BeanCopyUtils copies properties between the token and the
                    // pojo found. The tokens added to the result are the parsed objects in
                    // rightFormulaPojoList.
                    FormulaPojo targetFormulaPojo = formulaPojoMap.get(rightFormulaPojo.getKeyString());
                    if (targetFormulaPojo == null) {
                        //属性不存在就返回函数
                        targetFormulaPojo = functionFormulaPojoMap.get(rightFormulaPojo.getKeyString());
                    }
                    // 属性转换
                    BeanCopyUtils.copyProperties(rightFormulaPojo, targetFormulaPojo);
                }

                formulaPojoList.addAll( rightFormulaPojoList );
            }
        });

        return formulaPojoList;
    }

    /**
     * Splits a formula into tokens left to right: a member key found at the current position, then
     * the SumRange marker, then a single character as text. For "=B2+C3" with keys B2 and C3 the
     * result is text "=", member B2, text "+", member C3. A blank input gives an empty list.
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, final Set<String> fmemberkeyStringSet) {
        // 非空判断
        if (StringUtils.isBlank(formulastringString)) {
            return new ArrayList<>(1);
        }

        // 返回值
        final List<FormulaPojo> formulaPojoList = new ArrayList<>(10);

        // Positions where "@" plus the SumRange tool name starts; such a run becomes one "other"
        // token.
        final Map<Integer, String> sumRangeStringMap = StrUtils.getIndexStringMap(formulastringString, Sets.newHashSet(StrUtils.format("@{}", ToolEnum.SumRange.getName())));

        // 判断下标与key的对应关系
        final Map<Integer, String> indexStringMap = StrUtils.getIndexStringMap(formulastringString, fmemberkeyStringSet);
        // split("") gives one entry per character, so the loop visits each position of the string.
        for (int i = 0; i < formulastringString.split("").length; i++) {
            if (MapUtils.isNotEmpty(indexStringMap) && indexStringMap.containsKey(i)) {
                final FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setKeyString( indexStringMap.get(i) );
                formulaPojo.setTypeString("member");
                // Moves i to the last character of the key so the loop increment lands just after
                // it; a two-character key at position 1 makes the next position 3.
                i += formulaPojo.getKeyString().length() - 1;
            } else if (MapUtils.isNotEmpty(sumRangeStringMap) && sumRangeStringMap.containsKey(i)) {
                final FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("other");
                formulaPojo.setValueString(sumRangeStringMap.get(i));
                // Skips the rest of the matched SumRange text in the same way as a member key.
                i += formulaPojo.getValueString().length() - 1;
            } else {
                final FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("text");
                formulaPojo.setValueString( formulastringString.substring(i, i + 1) );
            }
        }

        return formulaPojoList;
    }

    /**
     * Builds one member pojo per auxiliary row, keyed by its member key, in the map's iteration
     * order. fdimenstionjsonfix is a JSON array whose first element is the main member; any
     * further elements become the non-main dimension members.
     */
    public static Map<String, FormulaPojo> getFormulaPojoMap(Map<String, Long> periodOffsetsMap, Map<String, Map<String, Object>> columnRowMap) {
        // 成员与关系数据的对应关系 第一步，填充左侧部分
        final Map<String, FormulaPojo> formulaPojoMap = new LinkedHashMap<>(10);
        for ( Map.Entry<String, Map<String, Object>> entry : columnRowMap.entrySet() ) {
            final FormulaPojo formulaPojo = new FormulaPojo();

            final Map<String, Object> rowMap = entry.getValue();

            formulaPojo.setIdString(ObjUtils.getString(rowMap.get("fpkid")));
            formulaPojo.setMainMemberIdString(ObjUtils.getString(rowMap.get("fmemberid")));
            formulaPojo.setTypeString("member");
            formulaPojo.setCallbackMethodNameString("showMembRange");

            final String fdimenstionjsonfixString = ObjUtils.getString( rowMap.get(
                    "fdimenstionjsonfix") );
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(fdimenstionjsonfixString, FormulaMemberDto.class);

            //设置主维度成员信息
            formulaPojo.setValueString(formulaMemberDtoList.get(0).getName());
            formulaPojo.setNumberString(formulaMemberDtoList.get(0).getNumber());

            boolean hasVariableBudgetPeriod = false;

            // 设置次要维度
            if (formulaMemberDtoList.size() > 1) {
                List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);

                for (int i = 1; i < formulaMemberDtoList.size(); i++) {
                    FormulaMemberDto formulaMemberDto = formulaMemberDtoList.get(i);
                    FormulaMembPojo pojo = new FormulaMembPojo();

                    String dimNumber = formulaMemberDto.getDimNumber();
                    Boolean variable = formulaMemberDto.getVariable();
                    // A variable BudgetPeriod member among the non-main members blocks the offset
                    // member added below, so that dimension is not given twice.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && variable) {
                        hasVariableBudgetPeriod = true;
                    }
                    pojo.setDimNumber(dimNumber);
                    pojo.setMemberIdString(formulaMemberDto.getId().toString());
                    pojo.setNumberString(formulaMemberDto.getNumber());
                    pojo.setVariable(variable);
                    notMainMemberList.add(pojo);
                }

                formulaPojo.setNotMainMemberList(notMainMemberList);
            }

            // For a key with a stored period offset, appends a variable BudgetPeriod member whose
            // id string is the offset; an offset of 3 gives memberIdString "3". The list is
            // created here when the row had no non-main members.
            if (periodOffsetsMap.containsKey(entry.getKey()) && !hasVariableBudgetPeriod) {
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (notMainMemberList == null) {
                    notMainMemberList = new ArrayList<>(16);
                    formulaPojo.setNotMainMemberList(notMainMemberList);
                }
                FormulaMembPojo membPojo = new FormulaMembPojo();
                membPojo.setVariable(true);
                membPojo.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                membPojo.setMemberIdString(periodOffsetsMap.get(entry.getKey()).toString());
                notMainMemberList.add(membPojo);
            }

            formulaPojo.setKeyString(entry.getKey());
            formulaPojoMap.put(entry.getKey(), formulaPojo);
        }

        return formulaPojoMap;
    }

    /**
     * Rebuilds each stored function row into a RuleFunction through RuleFunctionFactory, using its
     * key, info string and type, then converts it to a FormulaPojo with the model's cache. The
     * result is keyed like functionRowMap, by function key.
     */
    private static Map<String, FormulaPojo> getFunctionFormulaPojoMap( Long modelIdLong,Map<String, Map<String, Object>> functionRowMap) {
        final Map<String, FormulaPojo> functionFormulaPojoMap = new LinkedHashMap<>(10);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (Map.Entry<String, Map<String, Object>> entry : functionRowMap.entrySet()) {
            Map<String, Object> rowMap = entry.getValue();
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(Convert.toStr(rowMap.get("ffunctionkey")),Convert.toStr(rowMap.get("ffunctioninfostr")), Convert.toStr(rowMap.get("ffunctiontype")));
            ruleFunction.setBizRuleId(Convert.toLong(rowMap.get("fruleid")));
            ruleFunction.setFunctionShowStr(Convert.toStr(rowMap.get("ffunctionshowstr")));
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            functionFormulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    /**
     * Turns the fusescope JSON, a list of FormulaCondition, into one range pojo per dimension
     * found in the model, each with its resolved members. A blank string or an empty list gives an
     * empty list.
     */
    public static List<RuleRangePojo> getRuleRangePojoList(Long modelIdLong,Long bizCtrlRangeIdLong, String fusescopeString,Map<String, RangeEnum> rangeEnumMap){
        if (StringUtils.isBlank(fusescopeString)) {
            return new ArrayList<>(16);
        }

        final IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(fusescopeString, new TypeReference<List<FormulaCondition>>() {});
        if(CollectionUtils.isEmpty(formulaConditionList)) {
            return new ArrayList<>(16);
        }

        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(10);
        // Dimension number to view id for the control range; regular members are looked up in the
        // view of their dimension.
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizCtrlRangeIdLong);
        for (FormulaCondition formulaCondition : formulaConditionList) {
            Dimension dimension = modelCache.getDimension(formulaCondition.getDimensionNumber());
            // Conditions for dimensions the model cache does not know are dropped without a range
            // pojo.
            if (dimension == null) {
                continue;
            }
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            // The range pojo is added before its members are resolved, so it stays in the list
            // even if every member condition is skipped.
            ruleRangePojoList.add(ruleRangePojo);
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(formulaCondition.getDimensionNumber());
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
            if(CollectionUtils.isNotEmpty(memberConditionList)){
                for (MemberCondition memberCondition : memberConditionList) {
                    RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
                    // A property condition keeps the condition's own id, name, number and range,
                    // and then adds the property found under dimension number and long number
                    // joined by "!"; if no property value is cached the whole condition is
                    // skipped.
                    if(memberCondition.isProp()){
                        ruleRangMemberPojo.setPropBoolean(true);
                        Long propValueIdLong = memberCondition.getId();
                        ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                        ruleRangMemberPojo.setNameString(memberCondition.getName());
                        ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                        ruleRangMemberPojo.setScopeString(memberCondition.getRange());

                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(modelIdLong, String.join("!", dimension.getNumber(), memberCondition.getLongnumber()));
                        if (null == customPropertyValue) {
                            continue;
                        }
                        CustomProperty customProperty = customPropertyValue.getProp();
                        RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                        propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                        propRuleRangMemberPojo.setNameString(customProperty.getName());
                        ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                    }else{
                        // Template variables are read from eb_periodvariable by model and number;
                        // the variable's id and name are shown, and an unknown variable skips the
                        // condition.
                        if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                            QFilter[] qFilters = new QFilter("model", "=", modelIdLong)
                                    .and("number", "=", memberCondition.getNumber()).toArray();
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id,name,number", qFilters);
                            if (dynamicObject == null) {
                                continue;
                            }
                            ruleRangMemberPojo.setIdString(dynamicObject.getString("id"));
                            ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                            ruleRangMemberPojo.setNameString(dynamicObject.getString("name"));
                            ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                            ruleRangMemberPojo.setVariable(true);
                        } else {
                            // Regular members are resolved by dimension, view and number; a member
                            // missing from that view skips the condition.
                            final Member member = modelCache.getMember(dimension.getNumber(), viewMap.get(dimension.getNumber()) , memberCondition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                            ruleRangMemberPojo.setNameString(member.getName());
                            ruleRangMemberPojo.setNumberString(member.getNumber());
                            ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                        }
                    }

                    // The scope string is a RangeEnum index as text, for example "1" finds the
                    // enum whose index is 1; its number and name are copied for display.
                    RangeEnum rangeEnum = rangeEnumMap.get(ruleRangMemberPojo.getScopeString());
                    ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
                    ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
                    ruleRangMemberPojoList.add(ruleRangMemberPojo);
                }
            }

            // Ranges on the Account and Metric dimensions are flagged as necessary; all other
            // dimensions keep the pojo's default.
            if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())){
                ruleRangePojo.setNecessaryBoolean(true);
            }
        }
        return ruleRangePojoList;
    }

}
