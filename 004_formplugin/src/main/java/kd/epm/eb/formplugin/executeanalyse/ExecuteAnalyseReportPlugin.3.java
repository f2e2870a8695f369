package kd.epm.eb.formplugin.executeanalyse;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 执行分析报表
 **/
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

	private DynamicObject scheme = null;

    //报表表头列
    private final List<SchemeColSetting> schemeColSettings = new ArrayList<>(16);

    /**
     * Expands or collapses a tree row from the marker in its display text. It does nothing when
     * any row dimension cell is empty, when the member is a leaf, or when the text starts with
     * neither "+" nor "-".
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex) {
        Map<String, String> rowDimValueMap = this.getRowDimValueMap(rowDimControlKeys, rowIndex);
        if(rowDimValueMap.size() == 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, String> colKeys = this.getCurColKeyMap();
        String dimKey = colKeys.get(controlKey);
        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, rowDimValueMap.get(controlKey));
        if(member.isLeaf()) {
            return;
        }
        // The "+" or "-" prefix of the "_text" column shows the row's current state, so it decides
        // which way to toggle.
        String showName = this.getModel().getValue(controlKey + "_text").toString().trim();
        if(showName.startsWith("+")) {
            this.expandRow(modelCacheHelper, rowDimValueMap, dimKey, member, rowDimControlKeys, controlKey);
        } else if (showName.startsWith("-")) {
            this.shrinkRow(rowDimControlKeys, rowDimValueMap, controlKey);
        }
    }

    /**
     * All or nothing: if any row dimension cell is null or empty, an empty map is returned, so
     * callers stop instead of building a partial range. Each cell holds member JSON, and only its
     * "number" is kept.
     */
    private Map<String, String> getRowDimValueMap(List<String> rowDimControlKeys, int rowIndex) {
        Map<String, String> dimValue = new HashMap<>(16);
        for(String rowDimControlKey : rowDimControlKeys) {
            Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
            if(value == null || StringUtils.isEmpty(value.toString())) {
                return new HashMap<>(16);
            }
            Map<String, Object> memberInfoMap = SerializationUtils.fromJsonString(value.toString(), HashMap.class);
            dimValue.put(rowDimControlKey, memberInfoMap.get("number").toString());
        }
        return dimValue;
    }

    private void expandRow(IModelCacheHelper modelCacheHelper, Map<String, String> rowDimValueMap, String dimKey, kd.epm.eb.common.cache.impl.Member member,
                           List<String> rowDimControlKeys, String controlKey) {
        List<String> rowDimRanges = new ArrayList<>(16);
        // The parent row comes first so it is rendered above the expanded children.
        String dimRange = this.getDimRange(rowDimControlKeys, controlKey, rowDimValueMap, null, true);
        rowDimRanges.add(dimRange);
        this.addChildMemberDimRanges(modelCacheHelper, rowDimRanges, rowDimControlKeys, dimKey, rowDimValueMap, controlKey);
        this.initRows(null, member, rowDimValueMap, rowDimRanges, true);
        // Records the drill-down in the path panel, so clicking a path item or loading more can
        // rebuild this level.
        this.updatePathPanel(Member.loadFormCache(member), dimKey, rowDimValueMap, controlKey);
    }
    /**
     * Appends one range per direct child of the member, excluding the member itself, in the sorted
     * order of the dataset's view. Callers add the parent range first, so the parent row stays
     * above its children.
     */
    private void addChildMemberDimRanges(IModelCacheHelper modelCacheHelper, List<String> rowDimRanges, List<String> rowDimControlKeys,
                                         String dimKey, Map<String, String> rowDimValueMap, String controlKey) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, instance.getViewIdByDim(dimKey, instance.getBizModelId(getDataSetId())),
                rowDimValueMap.get(controlKey), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        members.forEach(e -> rowDimRanges.add(this.getDimRange(rowDimControlKeys, controlKey, rowDimValueMap, e.getNumber(), false)));
    }
    private void shrinkRow(List<String> rowDimControlKeys, Map<String, String> rowDimValueMap, String controlKey) {
        List<String> rowDimRanges = new ArrayList<>(16);
        rowDimRanges.add(this.getDimRange(rowDimControlKeys, controlKey, rowDimValueMap, null, true));
        // Collapsing keeps only the parent row and leaves the path panel unchanged.
        this.initRows(null, null, rowDimValueMap, rowDimRanges, true);
    }

    /**
     * Builds a row key by joining the values in rowDimControlKeys order with "!". With keys [a,b],
     * values {a:X, b:Y} and controlKey b, a child row with member Z gives "X!Z", and the parent
     * row gives "X!Y". This order must match the row dimension order used when the key is split.
     */
    private String getDimRange(List<String> rowDimControlKeys, String controlKey, Map<String, String> rowDimValueMap,
                               String memberNumber, boolean isParentRow) {
        List<String> rowDimRangeList = new ArrayList<>(16);
        rowDimControlKeys.forEach(e -> {
            if(e.equals(controlKey) && !isParentRow) {
                rowDimRangeList.add(memberNumber);
            } else {
                rowDimRangeList.add(rowDimValueMap.get(e));
            }
        });
        return String.join("!", rowDimRangeList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String pathKey = ((Control) evt.getSource()).getKey();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // The default path item resets the grid to the cached top-level rows instead of a drill
        // level.
        if(instance.isDefaultPathItem(pathKey)) {
            this.updateDefaultPathPanel();
            this.initRows(null, null, null, this.getCurInitRows(), true);
            return;
        }

        List<PathItem> pathItems = this.getPathItems();
        int index = instance.getPathItemIndex(pathKey, pathItems);
        // Deeper path items are dropped in place, so the clicked item becomes the last one. It is
        // then the level that "load more" pages through.
        if(pathItems.size() > index + 1) {
            pathItems.subList(index + 1, pathItems.size()).clear();
        }
        this.refreshPathPanel(pathItems);

        PathItem pathItem = pathItems.get(index);
        this.clickPathItem(pathItem);

        // The truncated path is cached last, after the grid has been rebuilt for the clicked
        // level.
        this.cachePathItems(pathItems);
    }

    private void clickPathItem(PathItem pathItem) {
        List<String> rowDimControlKeys = this.getRowDimControlKeys();
        List<String> rowDimRanges = new ArrayList<>(16);
        String controlKey = pathItem.getControlKey();
        Map<String, String> dimMemberMap = pathItem.getDimMemberMap();
        rowDimRanges.add(this.getDimRange(rowDimControlKeys, controlKey, dimMemberMap, null, true));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        this.addChildMemberDimRanges(modelCacheHelper, rowDimRanges, rowDimControlKeys, pathItem.getDimKey(), dimMemberMap, controlKey);

        this.initRows(null, pathItem, new HashMap<>(16), rowDimRanges, true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if(!this.check(itemKey)){
        	return;
        }
        switch (itemKey) {
            //联查记录
            case "btn_queryanalyse":
                this.openQueryAnalysePage();
                break;
            //保存方案
            case "btn_savescheme":
                this.viewSchemePage();
                break;
            case "btn_enjoy":
                selectShareUsers();
                break;
            //成员显示方式
            case "btn_shownumber0":
            case "btn_shownumber1":
            case "btn_shownumber2":
                // The suffix of the item key is the show-type value, for example "btn_shownumber1"
                // gives "1".
                String showTypeNumber = itemKey.replace("btn_shownumber", "");
                Boolean success = this.updateCurEntryEntityMembers(MemberShowType.getEnumByValue(showTypeNumber));
                if(success) {
                    this.setShowType(showTypeNumber);
                    this.updateGridColumns();
                    this.getView().hideLoading();
                }
                break;
            //显示空行
            case "btn_showemptyrow":
                // Rows are rebuilt only when the flag actually changes, so a repeat click does
                // nothing.
                boolean showEmpty = this.isShowEmpty();
                if(!showEmpty) {
                    this.setShowEmpty(true);
                    this.initRows(null, null, null, this.getCurInitRows(), true);
                    this.updateDefaultPathPanel();
                }
                break;
            //不显示空行
            case "btn_notshowemptyrow":
                boolean showEmpty1 = this.isShowEmpty();
                if(showEmpty1) {
                    this.setShowEmpty(false);
                    this.initRows(null, null, null, this.getCurInitRows(), true);
                    this.updateDefaultPathPanel();
                }
                break;
            //导出excel
            case "exportexcel":
                if (!this.existQueryData()) {
                    this.getView().showTipNotification(ResManager.loadKDString("未查询获得数据", "ExecuteAnalyseReportPlugin_7", "epm-eb-formplugin"));
                    return;
                }
                DynamicObject curScheme = this.getCurScheme(null);
                String schemeName = curScheme.getString("name");
                Long schemeId = curScheme.getLong("id");
                Pair<String,Long> schemeInfo = new Pair<>(schemeName, schemeId);

                Object amountRange = this.getModel().getValue("amountrange");
                // Amount periods are exported only when totals are shown and amountrange is true.
                // A null amountrange counts as false.
                boolean needAmountPeriod = showTotal() && Convert.toBool(amountRange, false);
                ExecAnalyseExportPlugin.getInstance().export(
                        this.getView(),this.getSchemeDimension(),this.getSchemeColSettings(null),
                        this.getCurColKeyMap(),this.getModelId(),schemeInfo,this.getDataSetId(),needAmountPeriod);
                break;

            //更改单位
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
                // The suffix is the unit code, for example "btn_unit3" gives "3". Existing entry
                // data is converted before the new unit is stored.
                String unit = itemKey.replace("btn_unit", "");
                this.updateCurEntryEntityData(unit);
                this.setUnit(unit);
                break;
            //加载更多
            case "btn_loadmore":
                List<PathItem> pathItems = this.getPathItems();
                if(pathItems.size() == 0 ) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先查询数据。", "ExecuteAnalyseReportPlugin_27", "epm-eb-formplugin"));
                    return;
                }
                String nextPageStartRow = this.getPageCache().get("nextPageStartRow");
                // An empty next start row means every member row has already been loaded.
                if(StringUtils.isEmpty(nextPageStartRow)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已加载所有成员数据。", "ExecuteAnalyseReportPlugin_26", "epm-eb-formplugin"));
                    return;
                }
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ExecuteAnalyseReportPlugin_28", "epm-eb-formplugin")));
                // The finally block hides the loading mask even when loading fails. Any failure is
                // rethrown as a business exception that carries only the message.
                try {
                    this.loadMoreRows(nextPageStartRow, pathItems);
                } catch (Exception ex) {
                    throw new KDBizException(ex.getMessage());
                } finally {
                    this.getView().hideLoading();
                }
                break;
            default:
        }
    }

    /**
     * A single path item means the top-level view. There, the remaining cached rows narrow the
     * query and the data is fetched again. Deeper levels list the children of the last path item
     * again and keep the rows from the start row onward. If the start row is not found, no rows
     * are added.
     */
    private void loadMoreRows(String nextPageStartRow, List<PathItem> pathItems) {
        if(pathItems.size() == 1) {
            Map<String, List<String>> curQueryParam = this.getCurQueryParam();
            Map<String, List<String>> replaceQueryParam = new HashMap<>(16);
            List<String> initRows = getNextInitRows(nextPageStartRow, replaceQueryParam);
            // Only row dimension entries are replaced, and the other query dimensions keep their
            // current members.
            replaceQueryParam.forEach(curQueryParam::put);
            Map<String, Map<String, Object>> analyseDataMap = this.getAnalyseDataMap(curQueryParam,
                    this.getAmountPeriods(), this.getCurColKeyMap(), false);
            this.initRows(analyseDataMap, null, null, initRows, false);
        } else {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            String dimKey = pathItem.getDimKey();
            List<String> rowDimKeys = getRowDimKeys();
            List<String> rowDimControlKeys = this.getRowDimControlKeys();
            String[] split = nextPageStartRow.split("!");
            // The segment position follows rowDimKeys, so range strings must be built in that same
            // dimension order.
            String memberKey = split[rowDimKeys.indexOf(dimKey)];
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put(dimKey, memberKey);
            List<String> initRows = new ArrayList<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
            Map<String, String> dimMemberMap = pathItem.getDimMemberMap();
            String controlKey = pathItem.getControlKey();
            Long viewId = instance.getViewIdByDim(dimKey, instance.getBizModelId(this.getDataSetId()));
            List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, viewId, dimMemberMap.get(controlKey), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            boolean isStartQuery = false;
            for (kd.epm.eb.common.cache.impl.Member member : members) {
                String dimRange = this.getDimRange(rowDimControlKeys, controlKey, dimMemberMap, member.getNumber(), false);
                if(dimRange.equals(nextPageStartRow)) {
                    isStartQuery = true;
                    initRows.add(dimRange);
                } else if(isStartQuery) {
                    initRows.add(dimRange);
                }
            }
            this.initRows(null, pathItem, memberMap, initRows, false);
        }
    }

    /**
     * 获取待查询维度成员编码集合
     */
    private List<String> getNextInitRows(String nextPageStartRow, Map<String, List<String>> replaceQueryParam) {
        // Returns the cached rows from nextPageStartRow to the end, in cached order. If the start
        // row is absent, both the list and the replace map stay empty.
        boolean needAddToReplaceMap = false;
        List<String> rowDimKeys = this.getRowDimKeys();
        List<String> curInitRows = this.getCurInitRows();
        int dimSize = rowDimKeys.size();
        List<String> initRows = new ArrayList<>(16);
        for (String curInitRow : curInitRows) {
            if(curInitRow.equals(nextPageStartRow)) {
                needAddToReplaceMap = true;
                addToReplaceMap(replaceQueryParam, rowDimKeys, curInitRow, dimSize);
                initRows.add(curInitRow);
            } else if(needAddToReplaceMap) {
                addToReplaceMap(replaceQueryParam, rowDimKeys, curInitRow, dimSize);
                initRows.add(curInitRow);
            }
        }
        return initRows;
    }

    /**
     * 构造待查询维度成员编码集合
     */
    private void addToReplaceMap(Map<String, List<String>> replaceQueryParam, List<String> rowDimKeys, String curInitRow, int dimSize) {
        // Each row string must have at least dimSize "!" segments. Members are de-duplicated and
        // keep first-seen order. With dims [d1,d2], the rows "A!B" and "A!C" give d1:[A] and
        // d2:[B,C].
        String[] split = curInitRow.split("!");
        for (int i = 0; i < dimSize; i++) {
            String dimKey = rowDimKeys.get(i);
            List<String> replaceList = replaceQueryParam.computeIfAbsent(dimKey, k -> new ArrayList<>(16));
            String replaceMemberNumber = split[i];
            if(!replaceList.contains(replaceMemberNumber)) {
                replaceList.add(replaceMemberNumber);
            }
        }
    }

    /**
     * 是否存在查询数据
     */
    private boolean existQueryData() {
        int rowCount = this.getModel().getEntryRowCount("entryentity1");
        if(rowCount == 0){
            return false;
        }
        return true;
    }

    private void viewSchemePage(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_execanalysescheme");

        DynamicObject curScheme = this.getCurScheme(null);
        // Number and name are not copied because the copy gets its own values below. The copy
        // index suffix keeps them apart from the source scheme.
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject("eb_execschemeentity");
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("number");
        ignoreKeys.add("name");
        DynamicObjectUtils.copy(curScheme, scheme_copy, ignoreKeys);

        String number = curScheme.getString("number");
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, "eb_execschemeentity", this.getModelId());
        scheme_copy.set("number", number + indexStr);
        scheme_copy.set("name", scheme.getString("name") + indexStr);
        // The copy is never marked as preset, whatever the source scheme was.
        scheme_copy.set("ispreset", false);
        // The scheme and column settings are passed as Base64 strings because custom params carry
        // serializable values.
        formShowParameter.setCustomParam("curScheme", SerializationUtils.serializeToBase64(scheme_copy));
        List<SchemeColSetting> schemeColSettings = this.getSchemeColSettings(null);
        formShowParameter.setCustomParam("schemeSettings", SerializationUtils.serializeToBase64(schemeColSettings));
        formShowParameter.setCustomParam("busModel", this.getDataSetId());
        formShowParameter.setCustomParam("model", this.getModelId());
        if(NewEbAppUtil.isNewEbApp(getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
        this.getView().showForm(formShowParameter);
    }

    private void openQueryAnalysePage() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity1");
        if(entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查数据。", "ExecuteAnalyseReportPlugin_8", "epm-eb-formplugin"));
            return ;
        }

        Map<String, List<Long>> queryDimRange = this.getQueryDimRange();
        // Row dimension ranges are replaced by the members of the selected rows, so the
        // drill-through covers only the selection.
        this.rebuildRowDimensionRange(queryDimRange, entryGrid.getSelectRows());
        FormShowParameter formShowParameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("dataset", this.getDataSetId());
        formShowParameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(queryDimRange));
        if(NewEbAppUtil.isNewEbApp(this.getView())){
            formShowParameter.setCustomParam("newEbForm", "true");
            // The new app uses the "_nbg" variant of the record form.
            formId += "_nbg";
        }
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_relexecuterecord"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * For each row dimension, collects the member ids from the selected rows. Rows without that
     * column, with null member JSON or with an empty id are skipped, and duplicate ids are kept.
     * The entry for the dimension is always overwritten, even with an empty list.
     */
    private void rebuildRowDimensionRange(Map<String, List<Long>> queryDimRange, int[] selectRows) {
        List<Dimension> rowDimensions = this.getSchemeDimension().getRowDimensions();
        for (Dimension dimension : rowDimensions) {
            String number = dimension.getNumber();
            List<Long> memberIds = new ArrayList<>();
            for(int row : selectRows) {
                DynamicObject rowEntry = this.getModel().getEntryRowEntity("entryentity1", row);
                // Grid columns for row dimensions are named "entryentity_" plus the lower-cased
                // dimension number.
                String key = "entryentity_" + number.toLowerCase();
                DataEntityPropertyCollection properties = rowEntry.getDataEntityType().getProperties();
                if(properties == null || !properties.containsKey(key)) {
                    continue;
                }
                Long memberId = 0L;
                String memberJson = rowEntry.getString(key);
                if(memberJson != null) {
                    Map<String,Object> map = SerializationUtils.fromJsonString(memberJson, Map.class);
                    memberId = IDUtils.toLong(map.get("id"));
                }
                if(IDUtils.isNotEmptyLong(memberId)) {
                    memberIds.add(memberId);
                }
            }
            queryDimRange.put(number, memberIds);
        }
    }

    
}
