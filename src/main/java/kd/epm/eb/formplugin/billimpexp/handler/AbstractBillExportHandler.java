package kd.epm.eb.formplugin.billimpexp.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.common.applybill.Count;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A bill export handler: named by "IMPORTHANDLERCLASSNAME" or registered as an enabled plug-in of
 * the bill, it takes part in BillExportStart's export at each step. Each step leaves the export as
 * it is unless a handler overrides it.
 */
public abstract class AbstractBillExportHandler {

    private IFormView view;
    private Map<String, Object> customParams;
    private String entityKey;

    public void init(IFormView view, Map<String, Object> customParams, String entityKey) {
        this.view = view;
        this.customParams = customParams;
        this.entityKey = entityKey;
    }

    protected IFormView getView() {
        return view;
    }

    protected Map<String, Object> getCustomParams() {
        return customParams;
    }

    protected String getEntityKey() {
        return entityKey;
    }

    /** Adds or changes columns of the bill's layout. */
    public void addBillColsInfo(BillColGroup billColGroup) {
    }

    /** Removes bills that are not to be exported from the selected ids. */
    public void filterSelectedBillIds(List<Long> selectedBillIds) {
    }

    public void afterQueryBillData(DynamicObject[] billObjs) {
    }

    public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
    }

    /** Fills an entry group that is not kept in the database (noDb), moving the row counter past its rows. */
    public void fillCustomEntry(BillColGroup entryGroup, DynamicObject parentRow, Count rowCount, Sheet sheet) {
    }

    public void afterFillOneBill(BillColGroup billGroup, DynamicObject billObj, int beginRowIndex, int endRowIndex, Sheet sheet) {
    }

    public void afterFillData(int rowCount, Workbook workbook, BillColGroup billColGroup) {
    }

    /** Adds to the operation log's text. */
    public void addOpLog(String entityKey, StringBuilder logInfo, DynamicObject[] exportedBillObjs) {
    }
}
