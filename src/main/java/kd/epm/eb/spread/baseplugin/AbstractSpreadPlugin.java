/*
 * Base form plugin for spreadsheet templates that keeps its working state in the page cache and
 * rebuilds it lazily, so a fresh plugin instance can pick up where an earlier one left off. The
 * spread manager and the selector sit in fields that start null and are restored from serialized
 * strings under fixed keys. setSpreadSelector writes through to the cache at once, while the
 * manager is stored only when cacheSpreadManager is called. A set of refreshed row indexes, the
 * last viewed area and a sheet handed over for sync are kept the same way. isViewDataRefreshed
 * uses the row set to tell whether a view area is already loaded, and dimension member cells are
 * formatted by a display type.
 */
package kd.epm.eb.spread.baseplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * 电子表格模板公共插件
 *
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin implements IReportModelSupport,SpreadActionListener,ISpreadBaseSupport,CommonMethod {

    /**
     * Null until set or restored by getSpreadManager, so a subclass reading the field directly can
     * see null while a serialized copy still sits in the cache.
     */
    protected IEbSpreadManager ebSpreadManager = null;
    protected ISpreadContainer spreadContainer = null;
    private SpreadSelector spreadSelector = null;

    private static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";

    public static final String SPREAD_MANANGER_CACHE_KEY = "spread_mananger_cache_key";

    /**
     * Row indexes already filled with data; null until getRefreshedRows loads it, so reach it
     * through that method.
     */
    protected Set<Integer> refreshRows ;

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void initialize() {
        super.initialize();
        initService();
    }

    public void initService(){
        // Registers the action handler under ISpreadAction so spread actions on the view reach
        // this plugin; a subclass swaps the handler by overriding getSpreadDataModelService.
        getView().addService(ISpreadAction.class,getSpreadDataModelService());
    }

    protected Object getSpreadDataModelService(){
        return new SpreadJsAction(this,getSpreadKey());
    }

    @Override
    public IEbSpreadManager getSpreadManager(){
        if (ebSpreadManager != null){
            return ebSpreadManager;
        }
        // In a fresh instance the field is null, so the manager is rebuilt from the JSON written
        // by cacheSpreadManager; with nothing cached the result stays null.
        String serial = getPageCache().get(SPREAD_MANANGER_CACHE_KEY);
        if (StringUtils.isNotEmpty(serial)){
            ebSpreadManager = EbSpreadManagerSerializerUtil.read(serial);
        }
        return ebSpreadManager;
    }

    @Override
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager){
        // Replaces only the in-memory reference; without a later cacheSpreadManager, an instance
        // that restores from the cache gets the older copy.
        this.ebSpreadManager = ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager(){
        // A null manager writes null under the key instead of skipping the write.
        getPageCache().put(SPREAD_MANANGER_CACHE_KEY,ebSpreadManager==null ? null : EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
    }

    public String getSpreadManagerSerial(){
        // Prefers a fresh serialization of the live manager; when none is loaded it returns the
        // cached string unparsed, which may be null.
        if (ebSpreadManager == null){
            return getPageCache().get(SPREAD_MANANGER_CACHE_KEY);
        }else{
            return EbSpreadManagerSerializerUtil.toJson(ebSpreadManager);
        }
    }

    @Override
    public ISpreadContainer getspreadContainer(){
        if (spreadContainer == null){
            // Built once per instance over the current view and the spread control key.
            spreadContainer = new SpreadContainer(getView(),getSpreadKey());
        }
        return spreadContainer;
    }

    @Override
    public SpreadSelector getSpreadSelector(){
        if (spreadSelector == null){
            // The selector is cached with ObjectSerialUtil byte serialization, unlike the
            // manager's JSON, so the two keys cannot be read with each other's reader.
            String serial = getPageCache().get(SPREAD_SELECTOR_CACHE_KEY);
            if (StringUtils.isNotEmpty(serial)){
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    @Override
    public void setSpreadSelector(SpreadSelector spreadSelector ){
        this.spreadSelector = spreadSelector;
        // Writes through at once, so the cache always follows the latest selector set here,
        // including null.
        cacheSpreadSelector();
    }

    @Override
    public void cacheSpreadSelector(){
        if (spreadSelector == null){
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY,null);
        }else{
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }

    @Override
    public void cellClick(SpreadSelector selector){}

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {

    }

    /**
     * Adds every row from startrow to endrow inclusive, then stores the whole set as JSON; an area
     * from row 10 to 12 adds 10, 11 and 12.
     */
    protected void cacheRefreshRows(OlapQuerySync.ViewArea viewArea){
        // Called for its side effect of loading refreshRows, which would otherwise be null for the
        // add below.
        getRefreshedRows();
        for (int i = viewArea.getStartrow();i<=viewArea.getEndrow();i++){
            refreshRows.add(i);
        }
        getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(refreshRows));
    }
    public void cacheRefreshRows(int startRow,int endRow){
        // Column bounds 0 and 100 are fixed here and play no part in the rows recorded.
        cacheRefreshRows(new OlapQuerySync.ViewArea(startRow,endRow,0,100));
    }
    public void cacheRefreshRows(Set<Integer> rows){
        // Replaces only the cached copy and leaves the refreshRows field as it is, so an instance
        // that already loaded the field keeps its old set; null clears both.
        if (rows != null){
            getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(rows));
        }else{
            removeRefreshRows();
        }
    }

    protected Set<Integer> getRefreshedRows(){
        if (refreshRows != null){
            return refreshRows;
        }
        // Loads once per instance: the cached JSON set when present, otherwise a new empty set, so
        // callers never get null.
        String serial = getPageCache().get("refreshDataRows");
        if (StringUtils.isNotEmpty(serial)){
            refreshRows = (Set<Integer>) SerializationUtils.fromJsonString(serial, Set.class);
        }else {
            refreshRows = new HashSet<>();
        }
        return refreshRows;
    }

    protected  void removeRefreshRows(){
        getPageCache().remove("refreshDataRows");
        // Resets to an empty set rather than null, so getRefreshedRows does not reload from the
        // cache.
        refreshRows = new HashSet<>();
    }


    protected boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea){
        Set<Integer> rows = getRefreshedRows();

        // Checked before min and max, whose get() would throw on an empty set.
        if (rows == null || rows.isEmpty()){
            return false;
        }
        if (viewArea == null){
            return false;
        }
        Integer minRow = rows.stream().min(Integer::compareTo).get();
        Integer maxRow = rows.stream().max(Integer::compareTo).get();
        // True only when the set has no gaps: for rows {3,4,5}, 5-3 equals size-1 = 2; for
        // {3,5,6}, 6-3 is 3 but size-1 is 2.
        boolean noJumpRows = maxRow - minRow  == rows.size() -1;
        // The gap-free span must also cover the whole view; rows 3 to 5 cover an area from 4 to 5
        // but not one from 4 to 6.
        return noJumpRows && minRow <= viewArea.getStartrow() && maxRow >= viewArea.getEndrow();

    }

    /**
     * A null area removes the key, so getLastViewArea then returns null.
     */
    protected void cacheLastViewArea(OlapQuerySync.ViewArea viewArea){
        if (viewArea == null){
            getPageCache().remove("lastViewArea");
        }else{
            getPageCache().put("lastViewArea",ObjectSerialUtil.toByteSerialized(viewArea));
        }
    }

    protected OlapQuerySync.ViewArea getLastViewArea(){
        String serial = getPageCache().get("lastViewArea");
        if (StringUtils.isNotEmpty(serial)){
            return (OlapQuerySync.ViewArea)ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

    /**
     * Writes into the page cache of the given pageid, not this view's, wrapping the sheet in a new
     * one-sheet book so it serializes in the same format as the main manager.
     */
    protected void cacheSyncData(ISheet sync_sheet,String dataunit,String pageid){
        PageCache pageCache = new PageCache(pageid);
        IEbSpreadManager ebSpreadManager = new EbSpreadManager();
        ebSpreadManager.setEbook(new EBook());
        ebSpreadManager.getEbook().addSheet(sync_sheet);
        pageCache.put("syncSheetValue", EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
        pageCache.put("syncSheetUnit",dataunit);
    }

    protected void clearSyncData(){
        getPageCache().remove("syncSheetValue");
        getPageCache().remove("syncSheetUnit");
        // Also removes syncAllDataFinished, a key nothing in this class sets.
        getPageCache().remove("syncAllDataFinished");
    }


    protected ISheet getSyncSheetValue(){
        String serial = getPageCache().get("syncSheetValue");
        if (StringUtils.isEmpty(serial)){
            return null;
        }
        IEbSpreadManager  ebSpreadManager_temp = EbSpreadManagerSerializerUtil.read(serial);
        if (ebSpreadManager_temp != null){
            // Index 0 holds the synced sheet because cacheSyncData puts a single sheet into a new
            // book.
            return ebSpreadManager_temp.getEbook().getSheet(0);
        }else{
            return null;
        }
    }

    protected String getSyncSheetUnit(){
       return getPageCache().get("syncSheetUnit");
    }

    protected boolean canQuickAnalyze(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       String formId = formShowParameter.getFormId();
        // True for the eb_reportqueryprocess form, for eb_executetask opened with role supervisor,
        // or for any form given a non-empty approveBill parameter.
        return "eb_reportqueryprocess".equals(formId) || ("eb_executetask".equals(formId) && "supervisor".equals(formShowParameter.getCustomParam("role"))) || StringUtils.isNotEmpty((String) formShowParameter.getCustomParam("approveBill"));
    }

    @Override
    public void destory() {
        super.destory();
        ModelCacheContext.remove(); // 在这里移除缓存
    }

    protected  void setCellValueByDisplayType(int dimMemShowType,ECell tarCell,String dataValue){
        // Empty dataValue leaves the cell unchanged.
        if (StringUtils.isEmpty(dataValue)) {
            return;
        }
        Object tarmembersimplename = tarCell.getUserObject("simplename");
        Object membernum_obj = tarCell.getUserObject("number");
        // A missing or empty simple name falls back to dataValue, so the simple-name display types
        // still show text.
        if (tarmembersimplename == null || StringUtils.isEmpty(tarmembersimplename.toString())) {
            tarmembersimplename = dataValue;
        }
        // 属性
        if (DimPropertyHelper.checkPropertyCell(tarCell)) {
            // For property cells the shown number is the type number and the property number
            // joined by "#".
            membernum_obj = tarCell.getUserObject("typenum") + "#" + tarCell.getUserObject("properytnum");
        }
        //按模型及单元格基本参数设置展示方式
        if (MemberDisplayTypeEnum.NAME.getIndex() == dimMemShowType) {
            //📌全名称--如：EXProject_甲公司/AC02_汽车事业部；
            tarCell.setValue(dataValue);
        } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == dimMemShowType) {
            //📌简化名--如：QCSY
            tarCell.setValue(tarmembersimplename);
        } else if (MemberDisplayTypeEnum.NUMBER.getIndex() == dimMemShowType) {
            //📌编码--如：AC02
            tarCell.setValue(membernum_obj);
        } else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == dimMemShowType) {
            //📌全名称（编码）--如：EXProject_甲公司/AC02_汽车事业部:AC02;
            tarCell.setValue(dataValue + ":" + membernum_obj);
        } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == dimMemShowType) {
            //📌简化名称（编码）--如：QCSY:AC02
            tarCell.setValue(tarmembersimplename + ":" + membernum_obj);
        }
    }
}
