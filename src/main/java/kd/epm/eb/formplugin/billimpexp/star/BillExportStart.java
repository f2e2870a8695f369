/*
 * Exports the bills selected in a list view to an Excel workbook and offers the workbook as a
 * download. exportData runs a fixed order: initContext loads the handler chain and the column
 * layout into fields, getSelectedBillIds resolves ids, readBillObjs loads the bills,
 * writeBillObj2File fills rows recursively through nested entries, and downFileAndShowInfo logs,
 * notifies and downloads. Each fire* method forwards one stage to every handler in list order, so
 * initContext must run before any of them.
 */
package kd.epm.eb.formplugin.billimpexp.star;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class BillExportStart {

    /**
     * Set by initContext and iterated by every fire* method and by addOpLog.
     */
    private List<AbstractBillExportHandler> exportHandlers;

    /**
     * Holds the entity's column layout plus the columns added by handlers, and also supplies the
     * title of the download file.
     */
    private BillColGroup billColGroup;

    private String entityKey;
    
    private static final Log log = LogFactory.getLog(BillExportStart.class);

    public BillExportStart(String entityKey) {
        this.entityKey = entityKey;
    }

    public void exportData(IFormView currentView,Map<String,Object> customParams){
        initContext(currentView,customParams);
        List<Long> selectedBillIds=getSelectedBillIds(currentView,customParams);
        DynamicObject[] billObjs=readBillObjs(selectedBillIds);
        Workbook sheets=writeBillObj2File(billObjs,billColGroup);
        downFileAndShowInfo(currentView,billObjs,sheets);
    }

    /**
     * The success count is the number of loaded bills, or 0 when there are none. A failed
     * operation log adds a tip after the success notice, and no file is offered when the workbook
     * is null.
     */
    protected void downFileAndShowInfo(IFormView currentView,DynamicObject[] billObjs,Workbook sheets)
    {
        int billCount=0;
        if (billObjs != null) {
            billCount=billObjs.length;
        }
        String logError = addOpLog(currentView, billObjs);
        currentView.showSuccessNotification(ResManager.loadResFormat("成功引出%1行数据", "BillExportStart_1", "epm-eb-formplugin", billCount));
        if (logError != null) {
            currentView.showTipNotification(logError);
        }
        if (sheets!= null) {
            WriteExcelUtil.downFile(currentView,sheets, ResManager.loadResFormat("%1引出数据.xlsx", "BillExportStart_2", "epm-eb-formplugin", billColGroup.getTitle()));
        }
    }

    private void initContext(IFormView currentView,Map<String,Object> customParams){
        String entityKey=getEntityKey();
        List<AbstractBillExportHandler> exportHandlers=parseImportHandler(currentView, customParams,entityKey);
        this.exportHandlers=exportHandlers;
        BillColGroup billColGroup=initBillColsInfo(entityKey,exportHandlers);
        this.billColGroup=billColGroup;
    }

    private BillColGroup initBillColsInfo(String entityKey,
                                          List<AbstractBillExportHandler> exportHandlers){
        // Starts from the entity's column config and lets each handler add columns. updateColIndex
        // runs only afterwards, with a counter from 0, so the columns added by handlers are
        // covered by the index update.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        BillColGroup billColGroup1 = BillImpExpUtils.getColConfig(entityKey, entityType, true);
        exportHandlers.forEach((handler)->{
            handler.addBillColsInfo(billColGroup1);
        });
        BillImpExpUtils.updateColIndex(billColGroup1,new Count(0));
        return billColGroup1;
    }

    /**
     * Ids come from the EXPORTBILLIDS custom parameter when it is present. Otherwise they are the
     * primary keys of the rows selected in the list control named by EXPORTBILLLISTKEY, or in
     * billlistap when that key or the whole map is missing.
     */
    private List<Long> getSelectedBillIds(IFormView currentView,Map<String,Object> custParams){
        List<Long> ids=null;
        String billListKey=null;
        if (custParams!=null) {
            Object val=custParams.get("EXPORTBILLIDS");
            if (val!=null) {
                ids=(List<Long>)val;
            }else{
                billListKey=(String)custParams.get("EXPORTBILLLISTKEY");
            }
        }
        if (ids==null) {
            if (billListKey==null) {
                billListKey="billlistap";
            }
            BillList billList=(BillList)currentView.getControl(billListKey);
            if (billList==null) {
                throw new KDBizException(ResManager.loadResFormat("获取列表控件%1失败","BillExportStart_3",
                        "epm-eb-formplugin",billListKey));
            }

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ids=new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row: selectedRows) {
                ids.add((Long) row.getPrimaryKeyValue());
            }
        }
        fireBillIdsFilter(ids);
        // Checked after the handlers have run, so a handler that removes every id also stops the
        // export.
        if (ids==null||ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择要操作的行","BillExportStart_4",
                    "epm-eb-formplugin",new Object[0]));
        }
        return ids;
    }

    /**
     * Returns null when there are no bills. Otherwise it builds the header and writes each bill
     * from row 4 on, reporting each bill's first and last row to handlers. Example: a bill
     * starting at row 4 whose tallest entry has 3 rows leaves the counter at 7, so handlers get
     * rows 4 to 6 and the next bill starts at row 7.
     */
    protected   Workbook writeBillObj2File(DynamicObject[] billObjs, BillColGroup billColGroup){
        if (billObjs==null||billObjs.length==0) {
            return null;
        }

        Workbook workbook =BillImpExpUtils. buildXFileWithHead(billColGroup);
        Sheet sheet=workbook.getSheetAt(0);
        // 数据从表头之后的第4行开始写入
        Count count=new Count(4);
        for (DynamicObject billObj : billObjs) {
            int beginIndex=count.getCount();
            writeBillObj2File(billObj,sheet,count,billColGroup);
            int endIndex=count.getCount()-1;
            fireAfterFillOneBill(billColGroup,billObj,beginIndex,endIndex,sheet);
        }
        // The value passed here is the row index just past the last written row, not the number of
        // bills.
        fireAfterFillFile(count.getCount(),workbook,billColGroup);
        return workbook;
    }

    /**
     * Writes one object's base columns into the row at rowCount, then writes each child entry
     * starting from that same row. The first entry row therefore shares the parent's row, sibling
     * entries sit side by side, and rowCount ends just past the tallest entry.
     */
    private void writeBillObj2File(DynamicObject rowObj, Sheet sheet, Count rowCount, BillColGroup billColGroup) {
        if (rowObj==null) {
            return ;
        }
        int rowIndex =rowCount.getCount();
        Row row = WriteExcelUtil.getOrCreateRow(rowIndex, sheet);
        for (ExcelCol col:billColGroup.getBaseCols().values()) {
            if (col.isNoDB()) {
                continue;
            }
            Object val = col.getVal(rowObj);
            if (val != null){
                // The cell is created before the type check, so a value that is neither a String
                // nor a Pair leaves an empty cell.
                Cell cell = row.createCell(col.getColIndex());
                if (val instanceof String){
                    cell.setCellValue((String) val);
                }else if(val instanceof Pair){
                    Pair<String,String> baseDataVal = (Pair<String,String>) val;
                    cell.setCellValue((String)baseDataVal.p1);
                    Cell cell1 = row.createCell(col.getColIndex()+1);
                    cell1.setCellValue((String) baseDataVal.p2);
                }
            }
        }

        // Handlers see the row after its base columns are written and before any entry rows.
        fireAfterFillOneEntryRow(billColGroup,rowObj,row);

        if (billColGroup.getChildEntrys().isEmpty()) {
            rowCount.addOne();
        }else {
            for(BillColGroup entry:billColGroup.getChildEntrys().values()){
                Count newCount = new Count(rowIndex);
                if (!entry.isNoDb()) {
                    DynamicObjectCollection entryRows = rowObj.getDynamicObjectCollection(entry.getGroupKey());
                    for (DynamicObject rowObject : entryRows) {
                        writeBillObj2File(rowObject, sheet, newCount,entry);
                    }
                }else {
                    // Entries not backed by a DB collection are filled only by handlers, which
                    // must advance newCount themselves.
                    fireFillCustomEntry(entry,rowObj,newCount,sheet);
                }
                // An entry that wrote nothing still occupies the parent's row, so the counter
                // moves one row past it.
                if (newCount.getCount() == rowIndex) {
                    newCount.addOne();
                }
                // Keeps the largest end row over all entries. Example: with the parent at row 4,
                // entry A with 3 rows ends at 7 and entry B with 1 row ends at 5, so rowCount
                // becomes 7.
                if (rowCount.getCount() < newCount.getCount()) {
                    rowCount.setCount(newCount.getCount());
                }
            }
        }
    }


    /**
     * Returns null for an empty id list and otherwise loads all bills in one call. Handlers are
     * notified only when something was loaded, and the list must not be null.
     */
    protected DynamicObject[] readBillObjs(List<Long> selectedBillIds){
        DynamicObject[] result = null;
        if (selectedBillIds.size()>0) {
            result = BusinessDataServiceHelper.load(selectedBillIds.toArray(),
                            MetadataServiceHelper.getDataEntityType(getEntityKey()));
            fireAfterQueryBillObjs(result);
        }
        return result;
    }

    protected void fireAfterFillOneEntryRow(BillColGroup entryGroup,DynamicObject entryRow,Row row){
        exportHandlers.forEach((ex)->{
            ex.afterFillOneEntryRow(entryGroup,entryRow,row);
        });
    }
    protected void fireFillCustomEntry(BillColGroup entryGroup,DynamicObject parentRow,Count rowCount,Sheet sheet){
        exportHandlers.forEach((ex)->{
            ex.fillCustomEntry(entryGroup,parentRow,rowCount,sheet);
        });
    }

    protected void fireAfterFillOneBill(BillColGroup billGroup,DynamicObject billObj,int beginRowIndex,int endRowIndex,Sheet sheet){
        exportHandlers.forEach((h)->{
            h.afterFillOneBill(billGroup,billObj,beginRowIndex,endRowIndex,sheet);
        });
    }

    protected void fireAfterFillFile(int rowCount, Workbook workbook, BillColGroup billColGroup ){
        exportHandlers.forEach((ex)->{
            ex.afterFillData(rowCount,workbook,billColGroup);
        });
    }

    protected void fireAfterQueryBillObjs(DynamicObject[] billObjs){
        if (billObjs!=null&&billObjs.length>0) {
            exportHandlers.forEach((h)->{
                h.afterQueryBillData(billObjs);
            });
        }
    }

    /**
     * Every handler receives the same list object, so changes made by one are seen by later
     * handlers and by the caller.
     */
    protected void fireBillIdsFilter(List<Long> selectedBillIds ){
        if (selectedBillIds!=null) {
            exportHandlers.forEach((h)->{
                h.filterSelectedBillIds(selectedBillIds);
            });
        }
    }

    /**
     * Builds the handler chain. It starts with at most one handler, whose class name is looked up
     * in the form's custom parameters, then in the page cache, then in customParams. Each enabled
     * plugin with a class name in the entity's form config follows. Instances that do not extend
     * AbstractBillExportHandler are dropped, and each kept handler is initialised before the list
     * is returned.
     */
    protected List<AbstractBillExportHandler> parseImportHandler(IFormView currentView, Map<String,Object> customParams,String entityKey){
        List<AbstractBillExportHandler> result=new ArrayList<>(16);
        String handlerClassName=null;
        Object customParamClsNameObj=currentView.getFormShowParameter().getCustomParam("IMPORTHANDLERCLASSNAME");
        if (customParamClsNameObj!=null) {
            handlerClassName=(String) customParamClsNameObj;
        }
        if(StringUtils.isEmpty(handlerClassName)){
            handlerClassName=currentView.getPageCache().get("IMPORTHANDLERCLASSNAME");
        }
        if (StringUtils.isEmpty(handlerClassName)&&customParams!=null) {
            handlerClassName=(String)customParams.get("IMPORTHANDLERCLASSNAME");
        }
        if(!StringUtils.isEmpty(handlerClassName)){
            Object instance= TypesContainer.createInstance(handlerClassName);
            if (instance instanceof AbstractBillExportHandler) {
                result.add((AbstractBillExportHandler)instance);
            }
        }
        FormConfig formConfig=FormMetadataCache.getFormConfig(entityKey);
        if (formConfig!=null) {
            List<Plugin> plugins=formConfig.getPlugins();
            for (Plugin plugin:plugins) {
                String className=plugin.getClassName();
                if (className==null||plugin.isEnabled()==false ) {
                    continue;
                }
                Object instance= TypesContainer.createInstance(className);
                if (instance instanceof AbstractBillExportHandler) {
                    result.add((AbstractBillExportHandler)instance);
                }
            }
        }
        result.forEach((h)->{
            h.init(currentView,customParams,entityKey);
        });
        return result;
    }

    /**
     * Builds the log text from the exported count plus whatever each handler appends, then writes
     * it through ILogService under the form's app. Any exception is logged and turned into a
     * message for the user, and null means the log was written.
     */
    public String addOpLog(IFormView currentView, DynamicObject[] exportedBillObjs) {
        String errorInfo = null;
        try {
            String appId = currentView.getFormShowParameter().getAppId();
            StringBuilder logInfoStr = new StringBuilder();
            int sussSize = exportedBillObjs == null ? 0 : exportedBillObjs.length;

            logInfoStr.append(ResManager.loadResFormat("成功引出%1行数据","BillExportStart_1", "epm-eb-formplugin", sussSize));
            exportHandlers.forEach((h)->{
                h.addOpLog(getEntityKey(),logInfoStr, exportedBillObjs);
            });
            String opName = ResManager.loadKDString("文件引出", "BillExportStart_5",  "epm-eb-formplugin");

            ILogService logService = ServiceFactory.getService(ILogService.class);
            final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, logInfoStr.toString(), AppMetadataCache.getAppInfo(appId).getId(), getEntityKey());

            logService.addLog(logInfo);
        } catch (Exception exception) {
            log.error("BillExportStart-addOpLog", exception);
            errorInfo = ResManager.loadKDString("添加操作日志失败，请联系管理员查看日志进行分析","BillImportStart_17", "epm-eb-formplugin");
        }
        return errorInfo;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /**
     * readBillObjs and addOpLog read the key on each call, while the handlers and the column
     * layout use the value that initContext read.
     */
    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
