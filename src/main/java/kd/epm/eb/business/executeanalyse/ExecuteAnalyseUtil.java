/*
 * Builds the parts of the execution-analysis pages: a query panel of base-data fields made from a
 * scheme's row, column and page dimensions; grid column groups made from column settings; and the
 * column settings themselves, merged from platform rows and scheme rows of eb_execcolentity. It
 * also provides drill-path items, copy-number suffixes, filter-scheme and query filters, and
 * display-value helpers. getFlexPanelAp fills dimKeyMap under "queryParam" with control key to
 * dimension number pairs, and getControlKey later searches that map in reverse.
 * convertSettingToCols reads the page-cache keys "colMembers" and "showType", so those keys must
 * be cached before the columns are built. The single instance keeps no mutable state beyond the
 * fixed queryDimOrder list.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Shared through getInstance; every method works only on its arguments, the page cache and
 * platform services.
 */
public class ExecuteAnalyseUtil {

    /**
     * Created eagerly; the only per-instance field is the immutable queryDimOrder list.
     */
    private static final ExecuteAnalyseUtil instance = new ExecuteAnalyseUtil();
    /**
     * Sets the order in which dimension groups appear in the query panel; "custom" is exempt from
     * the already-added check in addFieldAps, so custom dimensions from rows, columns and pages
     * are all added.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity",
            "Account",
            "BudgetPeriod",
            "custom",
            "Version",
            "DataType",
            "Currency",
            "ChangeType",
            "AuditTrail",
            "Metric",
            "InternalCompany");


    public static ExecuteAnalyseUtil getInstance(){
        return instance;
    }

    /**
     * 获取查询参数面板元数据
     * @param dimKeyMap 查询参数 和 控件key map
     * @param schemeDimension 方案关联维度
     * @return 参数面板元数据
     */
    public FlexPanelAp getFlexPanelAp(Map<String, Map<String, String>> dimKeyMap,
            SchemeDimension schemeDimension){
       // Uses panel key "querypanel" and page "eb_execanalysereport" in report mode, so page
       // dimensions get single-select fields.
       return getFlexPanelAp(dimKeyMap,schemeDimension, "querypanel","eb_execanalysereport",true);
    }

    public FlexPanelAp getFlexPanelAp(Map<String, Map<String, String>> dimKeyMap,
            SchemeDimension schemeDimension, String panelKey, String pageKey, boolean isReport){
        // The panel is new on each call; its items come only from the dimension lists passed in.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(panelKey);
        Map<String, String> queryParam = new HashMap<>(16);
        // The form's runtime metadata gives the entity id; that entity metadata is set only on the
        // multi-select fields.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(pageKey, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // Checks rows, then columns, then pages for each key; a system dimension found in an
        // earlier area suppresses its later copies. Example: Entity in rows and pages gives one
        // multi-select field, taken from rows.
        queryDimOrder.forEach(e ->{
            boolean isAdded  = addFieldAps(panelAp,entityMeta, schemeDimension.getRowDimensions(), queryParam,e, true, false);
            boolean isAdded1 = addFieldAps(panelAp,entityMeta, schemeDimension.getColDimensions(), queryParam,e, true, isAdded);
            // Row and column fields are always multi-select; page fields are multi-select only
            // when the page is not the report.
            addFieldAps(panelAp,entityMeta, schemeDimension.getPageDimensions(), queryParam,e, !isReport, isAdded || isAdded1);
        });
        if (dimKeyMap != null) {
            // queryParam maps "panel_<lowercase number>" to the dimension number, and
            // getControlKey reverses that mapping.
            dimKeyMap.put("queryParam", queryParam);
        }
        return  panelAp;
    }

    /**
     * 把方案设置转换为列数据
     * @param schemeColSettings 方案设置 ，包含列的设置(包括基础列和公示列)
     * @param dimension 维度信息
     * @param colKeyMap 列key 和 列编码的缓存map

     * @param formView 页面信息
     * @return 列数据
     */
    public List<BaseColumn> convertSettingToCols(List<SchemeColSetting> schemeColSettings,
            Dimension dimension,
            Map<String, String> colKeyMap, IFormView formView, Long modelId, boolean isScheme){
        // Gives one column group for each source (the dimension, or its cached column members),
        // with one column for each visible setting.
        List<BaseColumn>  columns  = new ArrayList<>(16);

        // Holds just the dimension unless the page cache has "colMembers", in which case it holds
        // those members instead.
        List<Object> colInfos = getColInfos(dimension,formView, modelId, isScheme);
        // Sources whose numbers normalize to the same key give only one group; addColumn skips the
        // later ones.
        Set<String> groupKeys = new HashSet<>(16);

        // The group title follows the page's show type, which is NAME when nothing valid is
        // cached.
        MemberShowType showType = getShowType(formView);

        for (Object colInfo : colInfos) {
            // 获主key
            String colRealKey = null;
            if (colInfo instanceof Dimension) {
                Dimension dimensionInfo = (Dimension) colInfo;
                colRealKey = dimensionInfo.getNumber();
            } else if (colInfo instanceof Member){
                Member member = (Member) colInfo;
                colRealKey = member.getNumber();
            }else {
                // Entries that are neither Dimension nor Member give no group.
                continue;
            }
            // 获取名称
            String colName = getShowValue(colInfo, showType);

            addColumn(colKeyMap, schemeColSettings, columns, colRealKey, groupKeys, colName);

        }
        return  columns;
    }

    /**
     * Example: NAME_NUMBER with number "A01" and name "Sales" gives "A01#Sales". Any other show
     * type leaves the result null, and any other object type throws.
     */
    private String getShowValue(Object object , MemberShowType showType){
        String showValue = null;
        String number = null;
        String name = null;
        if (object instanceof Dimension) {
            Dimension dimension = (Dimension) object;
            name = dimension.getName();
            number = dimension.getNumber();
        } else if (object instanceof Member){
            Member member =  (Member) object;
            name = member.getName();
            number = member.getNumber();
        }else {
            throw new KDBizException(ResManager.loadKDString("获取列类型失败" , "", "",new Object[0]));
        }
        switch (showType){
            case NAME:
                showValue = name;
                break;
            case NUMBER:
                showValue = number;
                break;
            case NAME_NUMBER:
                showValue = number + "#" + name;
                break;
            default:
                break;
        }
        return showValue;
    }

    public void addColumn(Map<String, String> colKeyMap, List<SchemeColSetting> schemeColSettings,
            List<BaseColumn> columns, String colRealKey, Set<String> groupKeys, String colName) {
        // Example: real key "Acct.01" becomes column key "acct_01", group key
        // "entryentity_acct_01", and field keys "entryentity_acct_01_<setting number>", with the
        // setting number left in its own case.
        String colKey = colRealKey.toLowerCase();
        colKey = colKey.replaceAll("\\.", "_");
        // Records both column key to real key and field key to setting number, so later code can
        // map grid keys back to members and settings.
        if (colKeyMap != null) {
            colKeyMap.put(colKey, colRealKey);
        }
        String groupKey = "entryentity_" + colKey;
        // 判断是否已经添加
        if (groupKeys != null) {
            if (groupKeys.contains(groupKey)) {
                return;
            }
            groupKeys.add(groupKey);
        }

        // 根据column设置转换列数据
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            Boolean show = schemeColSetting.getShow();
            // 获否显示
            if (!show){
                continue;
            }
            String number = schemeColSetting.getNumber();
            String fieldKey = groupKey + "_" + number;
            if (colKeyMap != null) {
                colKeyMap.put(fieldKey, number);
            }
            // 判断是否是预置的公示字段
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(number);
            BaseColumn column = null;
            // Rate columns are text: the preset BUD_ACT_RATE, or a non-preset column whose format
            // ends with "%". All other columns are numeric, with scale taken from the format.
            if (AnalysePreColType.BUD_ACT_RATE == preColType
                    ||( preColType == null && isRateFormula(schemeColSetting)
                    )){
                column = new TextColumn();
                column.setFieldtype(FieldTypeEnum.TextField);
            } else {
                column = new NumberColumn();
                column.setFieldtype(FieldTypeEnum.NumberField);
                // 设置小数位数
                column.setScale(getScale(schemeColSetting));

            }
            column.setKey(fieldKey);
            column.setTitle(schemeColSetting.getShowName());
            column.setIsmustinput(false);
            // The column is flagged to be ignored by the database, so it holds values only for
            // display.
            column.setIgnoreDB(true);
            // The group title is the same for every setting of one source, so the grid shows them
            // under that source's display name.
            column.setGrouptitle(colName);
            columns.add(column);
        }
    }

    public boolean isRateFormula(String fieldKey, Map<Long, SchemeColSetting> colSettingMap){
        // Expects keys such as "formula123"; the rest after removing "formula" must parse as a
        // long id, or parseLong throws.
        if (!fieldKey.startsWith("formula")){
            return false;
        }
        String colId = fieldKey.replace("formula", "");
        SchemeColSetting schemeColSetting = colSettingMap.get(Long.parseLong(colId));
        // An id with no matching setting counts as not a rate.
        if (schemeColSetting == null){
            return false;
        }
        return isRateFormula(schemeColSetting);
    }

    public boolean isRateFormula(SchemeColSetting schemeColSetting){
        // The formula is a JSON object whose "fm" entry holds the display format; a null formula
        // or a missing "fm" means not a rate.
        String formula = schemeColSetting.getFormula();
        if (formula == null){
            return false;
        }
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String fm = formulaMap.get("fm");
        return fm != null && fm.endsWith("%");
    }

    private int getScale(SchemeColSetting schemeColSetting) {
        // Two decimals are used when the setting has no formula.
        int scale = 2;
        String formula = schemeColSetting.getFormula();
        if (StringUtils.isEmpty(formula)) {
            return scale;
        }
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String fm = formulaMap.get("fm");
        // A formula without "fm" passes null on to getScaleByFm.
        return getScaleByFm(fm);
    }

    public int getScaleByFm(String fmKey){
        // The format needs exactly one dot. The scale is the count of leading '0' characters after
        // it. Example: "#,##0.00" gives 2, "0.00%" gives 2 because counting stops at '%', and "0"
        // throws.
        String[] split = fmKey.split("\\.");
        if (split.length != 2) {
            throw new KDBizException(ResManager.loadKDString("公式列格式错误", "", "",new Object[0]));
        }
        char[] scaleChars = split[1].toCharArray();
        int scale = 0;
        for (char scaleChar : scaleChars) {
            if (scaleChar != '0') {
                break;
            }
            scale++;
        }
        return scale;
    }


    /**
     * 获取控制的key适配多语言
     * @param dimKey 维度编码
     * @param queryParamMap key : 控件key， value：维度编码
     * @return 控件key
     */
    public String getControlKey(String dimKey, Map<String, String> queryParamMap){
        // Returns the first control key whose mapped dimension number equals dimKey, in the map's
        // iteration order, or null when none matches.
        for (Map.Entry<String, String> entry : queryParamMap.entrySet()){
            String value = entry.getValue();
            if (dimKey.equals(value)){
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Sets the view on each control and on nested container items at every depth, without
     * descending into OperationColumn children, then appends each control to the container.
     */
    public void addThisViewToContainer(Container container, List<Control> fieldEdits, IFormView view){
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!( fieldEdit instanceof OperationColumn)){
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            }  else if (fieldEdit != null){
                fieldEdit.setView(view);
            }
            container.getItems().add(fieldEdit);
        }
    }

    /**
     * Same walk as addThisViewToContainer, but the controls are appended to the grid's items.
     */
    public void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits, IFormView view){
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!( fieldEdit instanceof OperationColumn)){
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            }  else if (fieldEdit != null){
                fieldEdit.setView(view);
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 对SchemeColSetting 根据Order顺序 进行排序
     * @param settings 未排序的
     * @return 已排序的
     */
    public List<SchemeColSetting> sortByOrder(List<SchemeColSetting> settings){
        // 设值
        int[] order = new int[settings.size()];
        // Order values act as 1-based positions, so each must be unique and lie within 1..size. A
        // value out of range throws, and a gap leaves a slot pointing at the first setting.
        // Example: orders [3,1,2] give index array [1,2,0], so the result is settings 1, 2, 0.
        for (int i = 0; i < settings.size(); i++) {
            SchemeColSetting schemeColSetting = settings.get(i);
            int seq = schemeColSetting.getOrder();
            order[seq - 1] = i;
        }

        List<SchemeColSetting> afterSort = new ArrayList<>(16);
        for (int index : order) {
            afterSort.add(settings.get(index));
        }
        return afterSort;
    }

    /**
     *  动态对象转设置对象
     * @param colSetting 转换的
     * @return 设置对象
     */
    public SchemeColSetting convertToSchemeSetting(DynamicObject colSetting){
        // Copies a stored column row into a setting, keeping its id, order, number, formula,
        // visibility and type.
        SchemeColSetting schemeColSetting = new SchemeColSetting();
        schemeColSetting.setOrder(colSetting.getInt("order"));
        schemeColSetting.setId(colSetting.getLong("id"));
        String number = colSetting.getString("number");
        long schemeId = colSetting.getLong("exescheme.id");
        String name = colSetting.getString("name");
        String analyseInfo = colSetting.getString("analyseinfo");
        String desc = colSetting.getString("desc");
        // 如果是平台字段 -- 需要翻译
        if (schemeId == 0) {
            String nameSourceKey = number + "_name";
            name = ResManager.loadKDString(name, nameSourceKey, "epm-eb-business" ,new Object[0]);
            analyseInfo = name;
            String descSourceKey = number + "_desc";
            desc = ResManager.loadKDString(desc, descSourceKey, "epm-eb-business",new Object[0]);
        }
        schemeColSetting.setShowName(name);
        schemeColSetting.setSchemeId(schemeId);
        schemeColSetting.setAnalyseInfo(analyseInfo);
        schemeColSetting.setNumber(number);
        schemeColSetting.setFormula(colSetting.getString("formula"));
        schemeColSetting.setShow(colSetting.getBoolean("isshow"));
        // The stored "coltype" string is resolved through SchemeColType.getTypeByValue.
        schemeColSetting.setColType(SchemeColType.getTypeByValue(colSetting.getString("coltype")));
        schemeColSetting.setDesc(desc);
        return schemeColSetting;
    }

    /**
     * 根据Id 获取平台字段和方案字段
     * @param schemeId 方案Id
     * @return SchemeColSetting
     */
    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId, boolean needBase){
        // Collects the scheme's columns and, when needBase is set, the platform columns stored
        // under scheme id 0.
        List<SchemeColSetting> settings = new ArrayList<>(16);
        Set<Long> schemeIds = new HashSet<>(16);
        if (needBase) {
            // 平台字段的方案Id为0
            schemeIds.add(0L);
        }
        schemeIds.add(schemeId);
        QFilter qFilter = new QFilter("exescheme", "in", schemeIds);
        Map<Object, DynamicObject> colEntities = BusinessDataServiceHelper.loadFromCache("eb_execcolentity", new QFilter[]{qFilter});
        // No rows gives an empty list, which is never sorted.
        if (colEntities == null ||colEntities.size() == 0){
            return settings;
        }
        // Settings are matched with SchemeColSetting.equals. A scheme row replaces an equal
        // platform row, and a platform row coming after an equal scheme row is dropped, so the
        // scheme row wins in either order.
        colEntities.values().forEach(e ->{
            SchemeColSetting setting = convertToSchemeSetting(e);
            SchemeColSetting sameSetting = getContainValue(settings,setting);
            if (sameSetting == null){
                settings.add(setting);
            }else {
                if (sameSetting.getSchemeId() == 0){
                    settings.remove(sameSetting);
                    settings.add(setting);
                }
            }
        });
        // Only the merged list with platform rows is sorted, so its order values must satisfy
        // sortByOrder's position rule.
        return needBase ? sortByOrder(settings) : settings;
    }

    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId){
        // Includes the platform columns.
        return getSchemeColSettingsById(schemeId, true);
    }

    public Long getViewIdByDim(String dimKey, Long bizModelId){
        // Returns 0 when the key is empty, the business model is missing, it has no view entries,
        // or no entry's dimension number equals dimKey.
        if (StringUtils.isEmpty(dimKey)) {
            return 0L;
        }
        QFilter qf = new QFilter("id", "=", bizModelId);
        // Only the view and dimension fields of the view entries are loaded from cache.
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "viewentry.view, viewentry.dimension", new QFilter[] { qf });
        if (bizModel == null) {
            return 0L;
        }
        DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
        if (viewEntry == null || viewEntry.size() == 0){
            return 0L;
        }
        long viewId = 0L;
        // The first entry whose dimension number matches decides the view.
        for (DynamicObject dynamicObject : viewEntry) {
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            if (dimKey.equals(dimension.getString("number"))){
                viewId = dynamicObject.getLong("view.id");
                break;
            }
        }
        return viewId;
    }

    public Long getBizModelId(Long dataSetId) {
        QFilter qFilter = new QFilter("id", "=", dataSetId);
        // Gives 0 when the dataset is not found.
        DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "businessmodel.id", new QFilter[]{qFilter});
        if ( query ==null) {
            return 0L;
        }
        return query.getLong("businessmodel.id");
    }

    public void updateGridColumns(EntryAp entryAp,IFormView view,String entryKey){
        // Builds the entry's control description from its metadata and sends "createGridColumns"
        // to the client for entryKey, so the grid's columns are rebuilt on the open page.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entryKey, "createGridColumns", new Object[]{control});
    }

    /**
     * 数据缓存
     * @param pageCache 页面缓存
     * @param number 编码
     * @param members 成员
     */
    public void cacheMemberInfo(IPageCache pageCache, String number, List<Member> members){
        // Stores each member as a map of strings under its number key as JSON; id and range are
        // turned into text, and range goes under "scope".
        List<Map<String, String>> memberInfos = new ArrayList<>(16);
        for (Member member : members) {
            Map<String, String> memberInfo = new HashMap<>(16);
            memberInfo.put("id", String.valueOf(member.getId()));
            memberInfo.put("name", member.getName());
            memberInfo.put("number", member.getNumber());
            memberInfo.put("longnumber", member.getLongNumber());
            memberInfo.put("scope", String.valueOf(member.getRange()));
            memberInfos.add(memberInfo);
        }
        pageCache.put(number, SerializationUtils.toJsonString(memberInfos));
    }

    public PathItem createDefaultPathItem(){
        // Key "all_0_path" marks the root crumb at index 0; isDefaultPathItem tests for it.
        PathItem pathItem = new PathItem();
        pathItem.setKey("all_0_path");
        pathItem.setName(ResManager.loadKDString("全部","" ,"",new Object[0]));
        return pathItem;
    }

    public Boolean isDefaultPathItem(String pathKey){
        return "all_0_path".equals(pathKey);
    }

    /**
     * Keys have the form "<lowercase number>_<index>_path", as createPathItem builds them.
     * Example: member "E01" at index 2 has key "e01_2_path", which strips to "e01" and matches.
     */
    public boolean isPathItemEquals(PathItem pathItem ,String number, int index){
        String key = pathItem.getKey();
        String replace = key.replace("_" + index + "_path", "");
        return number.toLowerCase(Locale.ENGLISH).equals(replace);
    }

    public PathItem createPathItem(Member member, String dimKey,  Map<String, String> dimMemberMap, String controlKey, int size){
        PathItem pathItem = new PathItem();
        // A null member throws before any key is built.
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("成员为空","" ,"",new Object[0]));
        }
        // size is the crumb's position and becomes the index part of the key.
        pathItem.setKey(member.getNumber().toLowerCase() + "_" + size + "_path");
        pathItem.setName(member.getName());
        pathItem.setControlKey(controlKey);
        pathItem.setDimKey(dimKey);
        pathItem.setDimMemberMap(dimMemberMap);
        return pathItem;
    }

    public int getPathItemIndex(String controlKey, List<PathItem> pathItems){
        // Compares each whole key to the given value and returns -1 when none is equal.
        for (int i = 0; i < pathItems.size(); i++) {
            PathItem pathItem = pathItems.get(i);
            if (pathItem.getKey().equals(controlKey)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses SchemeColSetting.equals and returns the first equal element, or null.
     */
    private SchemeColSetting getContainValue(List<SchemeColSetting> settings, SchemeColSetting setting){
        for (SchemeColSetting schemeColSetting : settings) {
            if (setting.equals(schemeColSetting)){
                return schemeColSetting;
            }
        }
        return null;
    }

    /**
     * Recurses through nested containers at any depth, leaving the items of OperationColumn
     * containers unchanged.
     */
    private void addThisViewToEntryEditField(List<Control> items , IFormView view){
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!( fieldEdit instanceof  OperationColumn)){
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            }  else if (fieldEdit != null){
                fieldEdit.setView(view);
            }
        }
    }

    private List<Object> getColInfos(Dimension dimension, IFormView formView,Long modelId,
            boolean isScheme) {
        List<Object> colInfos= new ArrayList<>(16);
        if (formView == null){
            colInfos.add(dimension);
        }else {
            // "colMembers" holds a Base64-serialized list of members; without it the dimension
            // stands for itself.
            String colMembers = formView.getPageCache().get("colMembers");
            if (colMembers == null) {
                colInfos.add(dimension);
            }else {
                List<Member> members = SerializationUtils.deSerializeFromBase64(colMembers);
                colInfos.addAll(members);
            }
        }
        return colInfos;
    }

    /**
     * Expands each configured member of the dimension by its own range through the model cache,
     * then converts each cached member back into a Member.
     */
    private List<Member> getAllMembers(Dimension dimension ,Long modelId) {
        List<Member> allMembers = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = dimension.getMembers();
        String number = dimension.getNumber();
        for (Member member : members) {
            List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember(number,member.getNumber(), member.getRange());
            memberList.forEach(e -> allMembers.add(Member.loadFormCache(e)));
        }
        return allMembers;
    }

    private Boolean addFieldAps(FlexPanelAp panelAp, EntityMetadata entityMeta,
            List<Dimension> dimensions, Map<String, String> queryParam, String dimKey, boolean isMulti, boolean isAdded){
        // For a system dimension already added from an earlier area, returns true without adding,
        // so the caller's or-chain suppresses the later areas.
        if (!"custom".equals(dimKey) && isAdded){
            return true;
        }
        List<Dimension> toAddDimensions = getDimensions(dimensions, dimKey);
        // Returns false when the area has no matching dimension, so later areas can still add it.
        if (toAddDimensions.size() == 0){
            return false;
        }
        addFieldAps(panelAp, entityMeta, toAddDimensions, queryParam, isMulti);
        return true;
    }

    public List<Dimension> getDimensions(List<Dimension> dimensions, String dimKey){
        // A system key returns at most the first dimension with that number. A key that is not a
        // system dimension returns every dimension whose number is not one.
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
        List<Dimension> retDimensions = new ArrayList<>(16);
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            // 把维度放入 正确区域
            if (dimensionEnum != null) {
                if (dimensionEnum.getNumber().equals(number)) {
                    retDimensions.add(dimension);
                    break;
                }
            } else {
                if (SysDimensionEnum.getEnumByNumber(number) == null){
                    retDimensions.add(dimension);
                }
            }
        }
        return retDimensions;
    }

    private void addFieldAps(FlexPanelAp panelAp, EntityMetadata entityMeta, List<Dimension> dimensions, Map<String, String> queryParam, boolean isMulti) {
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            // The field key is "panel_" plus the lowercase number; the same key is stored in
            // queryParam and used as the field id.
            String fieldKey = "panel_" + number.toLowerCase();
            queryParam.put(fieldKey, number);
            FieldAp fieldAp= createFieldAp(fieldKey,dimension.getName());
            // Each field is required, uses a light blue background and has quick add-new turned
            // off.
            fieldAp.setFieldBackColor("#f3f8ff");
            fieldAp.setQuickAddNew(false);
            // 设值 基础资料控件 或者 复选基础资料控件类型
            if (isMulti){
                MulBasedataField field = new MulBasedataField();
                field.setMustInput(true);
                field.setKey(fieldKey);
                field.setId(fieldKey);
                field.setEntityMetadata(entityMeta);
                fieldAp.setField(field);
            }else {
                BasedataField field = new BasedataField();
                field.setMustInput(true);
                field.setKey(fieldKey);
                field.setId(fieldKey);
                // Single-select fields also turn off the view-detail link and get no entity
                // metadata.
                field.setViewDetail(false);
                fieldAp.setField(field);
            }
            panelAp.getItems().add(fieldAp);

        }
    }

    private FieldAp createFieldAp(String key, String name) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        // 设值控件值改变要触发事件
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    public String getCopyIndex(String number, String entityKey, Long modelId){
        // Returns the suffix for a new copy's number: "copy" when no copy exists, otherwise "copy"
        // plus one more than the largest numeric suffix, with a bare copy counting as 0. Example:
        // for number "A", existing "Acopy" and "Acopy3" give "copy4", and only "Acopy" gives
        // "copy1".
        String copyNumber = number + "copy";
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "like", copyNumber + "%");
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "number", new QFilter[]{qFilter});
        if (query.size() == 0) {
            return "copy";
        }
        long index = 0L;
        for (DynamicObject scheme : query) {
            String schemeNum = scheme.getString("number");
            String replace = schemeNum.replace(copyNumber, "");
            long indexKey = 0;
            // Suffixes that are not all digits are skipped, so only "Acopyx" still gives "copy".
            if (StringUtils.isNotEmpty(replace) ){
                if (isLong(replace)) {
                    indexKey = ConvertUtils.toLong(replace);
                } else {
                    // 非数字跳过
                    continue;
                }
            }
            if (index <= indexKey) {
                index = indexKey + 1;
            }
        }
        return "copy" + (index == 0 ? "" : index);
    }

    public boolean isLong(String str){
        // Accepts only ASCII digits and gives true for an empty string; getCopyIndex checks for
        // empty before calling it.
        char[] chars = str.toCharArray();
        for (char aChar : chars) {
            if (aChar < '0' || aChar > '9'){
                return false;
            }
        }
        return true;
    }

    public void openTipPage(String tip, IFormView formView, CloseCallBack closeCallBack){
        // Opens "eb_tipinfo" as a modal with the text in custom param "tipInfo"; the callback
        // receives its close.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_tipinfo");
        showParam.setCustomParam("tipInfo",tip);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }

    public List<DynamicObject> convertSchemeSettingToDyn(List<SchemeColSetting> schemeColSettings){
        List<DynamicObject> schemeDynamics = new ArrayList<>(16);
        // Settings not marked new are loaded from eb_execcolentity in one batch by id.
        Object[] pkArray = schemeColSettings.stream().filter(e -> !e.getNew()).map(SchemeColSetting::getId).toArray();
        DynamicObject[] schemes = BusinessDataServiceHelper.load(pkArray, BusinessDataServiceHelper.newDynamicObject("eb_execcolentity").getDynamicObjectType());
        Map<Long, DynamicObject> schemeMap = new HashMap<>(16);
        for (DynamicObject scheme : schemes) {
            schemeMap.put(scheme.getLong("id"), scheme);
        }
        for (SchemeColSetting schemeColSetting :schemeColSettings) {
            Long schemeId = schemeColSetting.getSchemeId();
            // Platform columns with scheme id 0 are skipped and never returned.
            if (schemeId == 0) {
                continue;
            }
            Long id = schemeColSetting.getId();
            DynamicObject scheme = schemeMap.get(id);
            // A missing row is created with the setting's id, and type and number are set only
            // then. Existing rows keep their stored type and number while every other field is
            // overwritten.
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject("eb_execcolentity");
                scheme.set("id", id);
                scheme.set("coltype", schemeColSetting.getColType().getValue());
                scheme.set("number", schemeColSetting.getNumber());
            }
            scheme.set("order", schemeColSetting.getOrder());
            scheme.set("exescheme", schemeColSetting.getSchemeId());
            scheme.set("analyseinfo", schemeColSetting.getAnalyseInfo());
            scheme.set("formula", schemeColSetting.getFormula());
            scheme.set("name", schemeColSetting.getShowName());
            scheme.set("isshow", schemeColSetting.getShow());
            scheme.set("desc", schemeColSetting.getDesc());
            schemeDynamics.add(scheme);
        }
        return schemeDynamics;
    }

    public List<FilterScheme> filterSchemeByPkId(List<FilterScheme> schemeList, Long pkId){
        List<Long> pkIds = Collections.singletonList(pkId);
        return filterSchemeByPkIds(schemeList, pkIds);
    }


    public List<FilterScheme> filterSchemeByPkIds(List<FilterScheme> schemeList, Collection<Long> pkIds){
        // Keeps schemes whose stored "pkId" range has its first id in pkIds; schemes with no ids
        // are dropped.
        List<FilterScheme> afterFilterSchemes = new ArrayList<>(16);
        for (FilterScheme filterScheme : schemeList ) {
            Map<String, List<Long>> queryRange = getQueryRangeFromFilterScheme(filterScheme);
            List<Long> ids = queryRange.get("pkId");
            if (ids == null || ids.size() == 0) {
                continue;
            }
            if (pkIds.contains(ids.get(0))){
                afterFilterSchemes.add(filterScheme);
            }
        }
        return afterFilterSchemes;
    }

    public Map<String, List<Long>> getQueryRangeFromFilterScheme(FilterScheme filterScheme){
        // Unpacks three JSON layers: the scheme JSON, then the "custfilters" string, then the
        // "schemefilter_tag" string. A missing or empty tag gives an empty map.
        String schemeJson = filterScheme.getScheme();
        Map<String,Object> filterMap = SerializationUtils.fromJsonString(schemeJson,HashMap.class);
        String cusFilters = (String) filterMap.get("custfilters");
        Map<String,Object> schemeInfos = SerializationUtils.fromJsonString(cusFilters,HashMap.class);
        Object schemeFilter = schemeInfos.get("schemefilter_tag");
        if (schemeFilter == null || StringUtils.isEmpty(schemeFilter.toString())) {
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(schemeFilter.toString(), HashMap.class);
    }

    public MemberShowType getShowType(IFormView formView){
        // Falls back to NAME when there is no view or the cached value matches no show type.
        if (formView == null) {
            return MemberShowType.NAME;
        }
        String showType = formView.getPageCache().get("showType");
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        return enumByValue == null ? MemberShowType.NAME : enumByValue;
    }

    public void addDimRange(List<String> dimRanges, List<List<String>> members, List<String> curRange, int dimSize){
        // Builds every combination of one member per dimension, joined by "!". Start with an empty
        // curRange and dimSize 0. Example: [[a,b],[x]] gives "a!x" and "b!x". An empty inner list
        // gives no combinations through it.
        int size = members.size() - 1;
        List<String> memberList = members.get(dimSize);
        for (String member : memberList) {
            List<String> tmp = new ArrayList<>(curRange);
            tmp.add(member);
            // 添加往下走
            if (dimSize < size) {
                addDimRange(dimRanges, members, tmp, dimSize + 1);
            } else if (dimSize == size){
                // 添加结束
                dimRanges.add(String.join("!", tmp));
            }
        }
    }

    public String getCurBizAppIndex(IFormView formView){
        // Gives the BG index for the new budget app and the BGMD index otherwise.
        if (NewEbAppUtil.isNewEbApp(formView)){
            return ApplicationTypeEnum.BG.getIndex();
        }
        return ApplicationTypeEnum.BGMD.getIndex();
    }


    public boolean checkQuoteByExec(Long modelId, Long datasetId) {
        // True when a difference-analysis scheme in the model uses the dataset, or an execution
        // scheme in the model has the same id as its bizmodel.
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dataset", "=", datasetId);
        QFilter qFilter2 = new QFilter("bizmodel", "=", datasetId);
        boolean exists = QueryServiceHelper.exists("eb_diffanalyzescheme", new QFilter[]{qFilter,qFilter1});
        if (!exists) {
            return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{qFilter,qFilter2});
        }
        return true;
    }

    public Dimension getDimension(List<Dimension> dimensions, String dimKey){
        Dimension retDimension = null;
        for (Dimension dimension : dimensions ){
            String number = dimension.getNumber();
            // Returns the first exact match by number, or null.
            if (number.equals(dimKey)){
                retDimension = dimension;
                break;
            }
        }
        return retDimension;
    }

    public QFilter getQFilter(Collection<Long> busModelIds, String dataSetProName,
            String creatorProName, Long modelId, boolean isOnlyEnable, boolean needShare){
        // Builds model = modelId AND (type 2 OR type 1 created by the current user, OR shared
        // report ids when needShare), plus status 1 when isOnlyEnable. A null busModelIds adds no
        // dataset condition.
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (busModelIds != null){
            qFilter.and(dataSetProName, "in", busModelIds);
        }
        // type = 1 只取当前用户创建的数据，type = 2 全部取
        QFilter qFilter1 = new QFilter("type", "=", "1");
        Long userId = UserUtils.getUserId();
        qFilter1.and(creatorProName, "=", userId);

        QFilter qFilter2 = new QFilter("type", "=", "2");
        qFilter2.or(qFilter1);
        // 是否加入分享数据
        if (needShare) {
            List<Long> sharedReport = ReportShareHelper.getSharedReport();
            QFilter qFilter3 =new QFilter("id", "in", sharedReport);
            qFilter2.or(qFilter3);
        }
        qFilter.and(qFilter2);
        if (isOnlyEnable) {
            qFilter.and("status", "=", "1");
        }
        return qFilter;
    }

    /**
     * Works like getShowValue, but the object is first converted to a Member, so DynamicObject and
     * cache members are accepted too.
     */
    public String getMemberShowValue(Object object , MemberShowType showType){
        Member member = convertToMember(object);
        String value = null;
        switch (showType){
            case NAME:
                value = member.getName();
                break;
            case NUMBER:
                value = member.getNumber();
                break;
            case NAME_NUMBER:
                value = member.getNumber() + "#" + member.getName();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Converts DynamicObject and cache members, passes a Member through unchanged, and throws for
     * any other type, null included.
     */
    public Member convertToMember(Object object){
        Member member = null;
        if (object instanceof DynamicObject){
            member = Member.loadFromDynamicObject((DynamicObject)object);
        } else if (object instanceof kd.epm.eb.common.cache.impl.Member) {
            member = Member.loadFormCache((kd.epm.eb.common.cache.impl.Member)object);
        } else if (object instanceof Member){
            member = (Member)object;
        } else {
            throw new KDBizException(ResManager.loadKDString("获取成员类型失败", "ExecuteAnalyseReportPlugin_11","epm-eb-formplugin", new Object[0]));
        }
        return member;
    }

}
