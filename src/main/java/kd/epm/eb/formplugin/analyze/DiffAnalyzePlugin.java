/*
 * Builds and shows a difference analysis on a spread control, and holds what the commands share
 * through IDiffAnalyzePlugin. Toolbar and button events do one of three things: open a dialog
 * through ShowFormCommand, hide or show empty rows, or rebuild the whole analysis. A rebuild lays
 * out rows, columns and page members in a new DiffAnalyzeSpreadManager and sends its workbook to
 * the client. RefreshCellDataCommand then fills the values, and the manager is serialized into the
 * page cache. The spreadManager field starts empty, so getSpreadManager restores it from that
 * cache. A command that changes the restored copy must call cacheSpreadManager, or the change is
 * lost.
 */
package kd.epm.eb.formplugin.analyze;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.command.CollapseChildCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.ShowFormCommand;
import kd.epm.eb.formplugin.analyze.command.SwitchColDimensionCommand;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * The difference analysis page: its model, dataset and scheme fields, the analysis column grid
 * "entryentity" with one F7 per dimension ("col_" + the dimension number in lower case), and the
 * spread manager held in the page cache. The column editor and account range buttons and the
 * scheme save items of the toolbar open their dialogs through ShowFormCommand; the refresh item
 * builds the analysis, the empty-row items hide or show its rows without values. The spread's client calls collapseChild and switchColDimension (its
 * invokePluginMethod) to run their commands on the cached analysis.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements IDiffAnalyzePlugin {

    /**
     * The SpreadJsAction service and every SpreadContainer built here use this key, so they all
     * address the same control.
     */
    public static final String SPREAD_KEY = "spreadap";

    /**
     * Page cache key under which cacheSpreadManager writes the base64-serialized manager and
     * getSpreadManager reads it back.
     */
    public static final String CACHE_SPREAD_MANAGER = "spreadManager";

    /**
     * Page cache key of a JSON map read by getEntryDimensionViews, which returns null while the
     * key is absent.
     */
    public static final String CACHE_ENTRY_DIMENSION_VIEWS = "entryDimensionViews";

    /**
     * Null until buildAnalysis or setSpreadManager sets it, or until getSpreadManager restores it
     * from the page cache.
     */
    protected IDiffAnalyzeSpreadManager spreadManager;

    @Override
    public void initialize() {
        super.initialize();
        // Binds the spread's client actions to this plug-in, so client calls reach public methods
        // such as collapseChild and switchColDimension.
        getView().addService(ISpreadAction.class, new SpreadJsAction(this, SPREAD_KEY));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on both controls go to click, which hands the control key to ShowFormCommand.
        addClickListeners("editcol", "account_range");
        addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key alone tells ShowFormCommand which dialog to open.
        new ShowFormCommand(((Control) evt.getSource()).getKey()).execute(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Item keys other than the three below fall through to ShowFormCommand, so any new toolbar
        // item opens a dialog unless a case is added here.
        switch (evt.getItemKey()) {
            case "btn_refresh":
                buildAnalysis();
                break;
            case "btn_hideemptyrows":
                // Both empty-row items read the manager through getSpreadManager, so they work on
                // the built or cached analysis and get null before any refresh.
                DiffAnalyzeStyleController.hideEmptyRows(getSpreadManager(), new SpreadContainer(getView(), SPREAD_KEY));
                break;
            case "btn_showemptyrows":
                DiffAnalyzeStyleController.showEmptyRows(getSpreadManager(), new SpreadContainer(getView(), SPREAD_KEY));
                break;
            default:
                new ShowFormCommand(evt.getItemKey()).execute(this);
        }
    }

    /** The spread's client collapses the row "row" of the analysis. */
    public void collapseChild(Map<String, Object> params) {
        // The client must send "row" as an integer; any other type fails the cast with a
        // ClassCastException.
        new CollapseChildCommand((Integer) params.get("row"), getSpreadManager(), null).execute(this);
    }

    /** The spread's client puts the page dimension "dimNumber" onto the columns, its members the range "range" of "memNumber". */
    public void switchColDimension(Map<String, Object> params) {
        // "range" is cast to Integer as well; the command runs on the manager restored from the
        // page cache.
        new SwitchColDimensionCommand((String) params.get("dimNumber"), (String) params.get("memNumber"),
                (Integer) params.get("range"), getSpreadManager()).execute(this);
    }

    /**
     * Builds the analysis: on the rows the accounts of the account range (the cached choice, else
     * the scheme's TOP_ITEMS), each with its descendants, indented by level; on the columns the
     * budget periods of this year and the next; every other dimension of the dataset on the page
     * at the member of its page F7, else at the member numbered as the dimension. Then shows it,
     * fills its values and caches it.
     */
    private void buildAnalysis() {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // The permission cache covers the model and the business model of the chosen dataset;
        // getMember drops any member it marks as not permitted.
        IMemberPermCache memberPerm = MemberPermCacheServiceHelper.build(null, getModelId(), getBusModelId(), null);
        String account = SysDimensionEnum.Account.getNumber();
        String period = SysDimensionEnum.BudgetPeriod.getNumber();
        List<DiffCellDimMember> rows = new ArrayList<>();
        for (String top : getTopItems()) {
            // Each top account is expanded with RangeEnum.ALL, giving the account and its
            // descendants in tree order.
            List<Member> members = DiffAnalyzeHelper.getMember(modelCacheHelper, memberPerm, account, null, top, RangeEnum.ALL.getIndex());
            for (Member member : members) {
                // The indent is relative to the first member returned for this top. If that member
                // is at level 2, one of its grandchildren at level 4 gets 2 and the top itself
                // gets 0.
                rows.add(new DiffCellDimMember(account, member.getNumber(), member.isLeaf(), 0, member.getLevel() - members.get(0).getLevel()));
            }
        }
        // The period list starts from the member numbered as the dimension itself, then
        // defaultCurrentNextYear keeps only this year's and next year's periods.
        List<Member> periods = DiffAnalyzeHelper.defaultCurrentNextYear(
                DiffAnalyzeHelper.getMember(modelCacheHelper, memberPerm, period, null, period, RangeEnum.ALL.getIndex()));
        // The column dimension copies the cached period dimension but holds only the kept periods,
        // added in the order they were returned.
        Dimension colDimension = Dimension.loadFormCache(modelCacheHelper.getDimension(period));
        periods.forEach(member -> colDimension.add(kd.epm.eb.common.model.Member.loadFormCache(member)));
        List<Dimension> commonDimension = new ArrayList<>();
        // Every dimension of the dataset except Account and BudgetPeriod becomes a page dimension
        // with exactly one member.
        for (kd.epm.eb.common.cache.impl.Dimension dim : modelCacheHelper.getDimensionList(getDatasetId())) {
            if (!account.equals(dim.getNumber()) && !period.equals(dim.getNumber())) {
                // The F7 map only knows SysDimensionEnum dimensions. For any other dimension the
                // key is null, and the dimension falls back to the member numbered as the
                // dimension.
                String f7Key = getF7KeyDimMap().get(dim.getNumber());
                DynamicObject chosen = f7Key == null ? null : (DynamicObject) getModel().getValue(f7Key);
                Dimension pageDimension = Dimension.loadFormCache(dim);
                pageDimension.add(kd.epm.eb.common.model.Member.loadFormCache(modelCacheHelper.getMember(dim.getNumber(),
                        chosen == null ? dim.getNumber() : chosen.getString("number"))));
                commonDimension.add(pageDimension);
            }
        }
        // The analysis columns are read from the grid at this moment, so unsaved edits in the grid
        // are used.
        DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
        // The new manager replaces any earlier one; the cached copy is overwritten only later, by
        // cacheSpreadManager.
        spreadManager = new DiffAnalyzeSpreadManager(getModelId(), getDatasetId(), scheme, colDimension, commonDimension, rows);
        // Shows the chosen periods in the period dimension's multi-select F7.
        setMultiSelectMembers(period, periods);
        SpreadContainer spreadContainer = new SpreadContainer(getView(), SPREAD_KEY);
        try {
            // The workbook JSON is gzip-compressed and then base64-encoded. Base64 output is
            // ASCII, so new String gives the same text under any default charset.
            byte[] json = Base64.getEncoder().encode(GZIPUtils.compress(spreadManager.getEbook().toJsonWithRealRowCol()));
            spreadContainer.rebuildSpread("base64" + new String(json));
        } catch (IOException e) {
            // A compression failure becomes a business exception carrying its message, and the
            // analysis is neither shown nor cached.
            throw new KDBizException(ThrowableHelper.getMessage(e));
        }
        spreadContainer.frozenSheet(new SheetFrozenInfo(2, null, 1, null));
        spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
        // Widens the first column, which holds the indented row members, to 200.
        spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
        spreadContainer.closeToolbar();
        // Group node types depend on the row indents of the manager's first sheet, so they are set
        // after that sheet is built and sent.
        DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);
        // Refreshes every value row; the command clips the end to the last row and skips rows
        // already refreshed.
        new RefreshCellDataCommand(0, spreadManager.getValueRowEnd() - 1, scheme, spreadManager).execute(this);
        // Caching comes last so the cached copy holds the values and refreshed flags set by
        // RefreshCellDataCommand.
        cacheSpreadManager();
    }

    /** The accounts of the account range: the cached choice of the range F7, else the scheme's TOP_ITEMS. */
    private List<String> getTopItems() {
        List<String> numbers = new ArrayList<>();
        // A non-empty cached choice wins over the scheme, even if it parses to an empty list; in
        // that case the analysis gets no rows.
        String cached = getPageCache().get("account_range");
        if (StringUtils.isNotEmpty(cached)) {
            for (Map<String, String> item : (List<Map<String, String>>) SerializationUtils.fromJsonString(cached, List.class)) {
                numbers.add(item.get("number"));
            }
            return numbers;
        }
        DiffAnalyzeScheme scheme = getSchemeConfig();
        if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
            // TOP_ITEMS is a comma-separated string, so "1001,1002" gives two tops. Parts are not
            // trimmed, so a space after a comma stays in the number.
            String topItems = (String) SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class).get("TOP_ITEMS");
            if (StringUtils.isNotEmpty(topItems)) {
                numbers.addAll(java.util.Arrays.asList(topItems.split(",")));
            }
        }
        return numbers;
    }

    /** The F7 keys of the analysis column grid, one per dimension. */
    public static List<String> getF7KeysCard() {
        // One key per SysDimensionEnum value, in enum order: "col_" plus the lower-cased dimension
        // number.
        List<String> keys = new ArrayList<>();
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            keys.add("col_" + dim.getNumber().toLowerCase());
        }
        return keys;
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Returns null when nothing has been built or cached yet.
     */
    public IDiffAnalyzeSpreadManager getSpreadManager() {
        if (spreadManager == null) {
            String cached = getPageCache().get(CACHE_SPREAD_MANAGER);
            if (StringUtils.isNotEmpty(cached)) {
                // The restored object is a copy; changes to it outlive this request only after
                // cacheSpreadManager.
                spreadManager = (IDiffAnalyzeSpreadManager) SerializationUtils.deSerializeFromBase64(cached);
            }
        }
        return spreadManager;
    }

    /**
     * Sets the field only; call cacheSpreadManager to keep it in the page cache.
     */
    public void setSpreadManager(IDiffAnalyzeSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        // With no manager the cache is left as it was, so an earlier cached analysis stays.
        if (spreadManager != null) {
            getPageCache().put(CACHE_SPREAD_MANAGER, SerializationUtils.serializeToBase64(spreadManager));
        }
    }

    private Long getRefId(String key) {
        DynamicObject ref = (DynamicObject) getModel().getValue(key);
        // An empty field gives 0 rather than null, so callers test for 0.
        return ref == null ? 0L : ref.getLong("id");
    }

    @Override
    public Long getModelId() {
        return getRefId("model");
    }

    @Override
    public Long getDatasetId() {
        return getRefId("dataset");
    }

    @Override
    public Long getBusModelId() {
        // With no dataset chosen the lookup is made with id 0.
        return getModelCacheHelper().getBusModelByDataSet(getDatasetId());
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        // With no scheme chosen this returns null; getTopItems and refreshMetas both accept null.
        DynamicObject analyzescheme = (DynamicObject) getModel().getValue("analyzescheme");
        if (analyzescheme == null) {
            return null;
        }
        DiffAnalyzeScheme scheme = new DiffAnalyzeScheme();
        // Only the stored settings are carried over; refreshMetas takes the columns from the grid.
        scheme.setConfigJson(analyzescheme.getString("configjson"));
        return refreshMetas(scheme);
    }

    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme) {
        // Always builds a new scheme: the config JSON is copied, and the columns are rebuilt from
        // the grid in grid order with only their display format. Columns of the passed scheme are
        // not copied.
        DiffAnalyzeScheme refreshed = new DiffAnalyzeScheme();
        if (scheme != null) {
            refreshed.setConfigJson(scheme.getConfigJson());
        }
        for (DynamicObject col : getModel().getEntryEntity("entryentity")) {
            DiffAnalyzeScheme.DiffAnalyzeColumn column = new DiffAnalyzeScheme.DiffAnalyzeColumn();
            column.setDisplayFormat(col.getString("col_fm"));
            refreshed.getAnalyzeColumns().add(column);
        }
        return refreshed;
    }

    @Override
    public Set<String> getSchemeDims() {
        // A LinkedHashSet keeps the manager's order of page dimensions; the set is empty while
        // there is no analysis.
        Set<String> dims = new LinkedHashSet<>();
        IDiffAnalyzeSpreadManager manager = getSpreadManager();
        if (manager != null && manager.getCommonDimension() != null) {
            manager.getCommonDimension().forEach(dim -> dims.add(dim.getNumber()));
        }
        return dims;
    }

    @Override
    public Map<String, String> getDimCtrlKeyMap() {
        Map<String, String> map = new HashMap<>(16);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            // Maps the lower-cased number back to the number, so for any dimension number X the
            // key is x and the value is X.
            map.put(dim.getNumber().toLowerCase(), dim.getNumber());
        }
        return map;
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        String cached = getPageCache().get(CACHE_ENTRY_DIMENSION_VIEWS);
        if (StringUtils.isEmpty(cached)) {
            return null;
        }
        // JSON numbers may come back as Integer or Long, so each value goes through toString and
        // Long.valueOf to end up a Long; null values stay null.
        Map<String, Object> views = SerializationUtils.fromJsonString(cached, Map.class);
        Map<String, Long> result = new HashMap<>(16);
        views.forEach((k, v) -> result.put(k, v == null ? null : Long.valueOf(v.toString())));
        return result;
    }

    @Override
    public Map<String, String> getColIndexNameMap() {
        // A LinkedHashMap keeps the columns in grid order for the expression editor.
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject col : getModel().getEntryEntity("entryentity")) {
            map.put(col.getString("id"), col.getString("col_name"));
        }
        return map;
    }

    /**
     * getF7KeyDimMap and getF7KeyDimMapMulti share this builder and differ only in the prefix.
     */
    private static Map<String, String> keysByDimension(String prefix) {
        Map<String, String> map = new HashMap<>(16);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            map.put(dim.getNumber(), prefix + dim.getNumber().toLowerCase());
        }
        return map;
    }

    @Override
    public Map<String, String> getF7KeyDimMap() {
        return keysByDimension("page_");
    }

    @Override
    public Map<String, String> getF7KeyDimMapMulti() {
        return keysByDimension("multi_");
    }

    @Override
    public void setMultiSelectMembers(String dimNumber, List<Member> members) {
        // The member ids, in the given order, become the value of the multi-select F7 found
        // through getF7KeyDimMapMulti.
        Object[] ids = members.stream().map(Member::getId).toArray();
        getModel().setValue(getF7KeyDimMapMulti().get(dimNumber), ids);
    }
}
