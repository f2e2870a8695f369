/*
 * Drives a form whose entry grid holds judge-condition rows that are grouped into blocks, where
 * each block is closed by a row flagged "isend" and "connector" can only be edited on rows that
 * continue a block. New data takes "model" and "bizmodel" from the caller's custom params.
 * Non-edit opens run AnalyseRptCommonService.copyAdd before binding, and after binding the
 * "source" and "compare" pickers are filtered and cells are locked by the block rules. Row add,
 * row delete and "isend" changes keep connector and display fields consistent; beforeDeleteRow
 * hands the deleted row's end flag to afterDeleteRow through the page cache. Save is cancelled
 * unless the checks pass, and a successful save returns the data entity to the parent view.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

public class JudgeConditionEditPlugin extends AbstractBasePlugin {
    /**
     * Ordered map from entry field key to localized column caption. volidateEntryEntity checks
     * each key for a non-empty value and lists the captions of empty ones in insertion order, so
     * connector comes before source.
     */
    private static Map<String,String> coulumKey = new LinkedHashMap<String,String>(16);
    static {
        coulumKey.put("connector", ResManager.loadKDString("连接符","JudgeConditionEditPlugin_0","epm-eb-formplugin",new Object[0]));
        coulumKey.put("source", ResManager.loadKDString("源指标","JudgeConditionEditPlugin_1","epm-eb-formplugin",new Object[0]));
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        int rowIndex = e.getRowIndex();
        FieldEdit source = (FieldEdit)e.getSource();
        String key= source.getKey();
        // The last row must stay an end row, so any edit of its "isend" cell is cancelled and the
        // cell is refreshed back to its stored value.
        if ("isend".equals(key) && (rowIndex + 1) == getModel().getEntryRowCount("entryentity")) {
            getView().showTipNotification(ResManager.loadKDString("单据最后一行，必须以结束行结尾。","JudgeConditionEditPlugin_7","epm-eb-formplugin",new Object[0]));
            e.setCancel(true);
            getView().updateView("isend",rowIndex);
            return;
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
        getModel().setValue("bizmodel", getView().getFormShowParameter().getCustomParam("bizmodel"));
        // Row 0 always starts a block, so its connector is blanked.
        getModel().setValue("connector","",0);
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(!isEdit()) {
            AnalyseRptCommonService.copyAdd(getView(), getModel());
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDimCombationFilter();
        lockCell();
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate)args.getSource()).getOperateKey();
        if("save".equals(key)) {
            // In EDIT status the number and name checks are skipped and only the entry check
            // decides. Otherwise a failed number or name check short-circuits, so the entry check
            // does not run and only one tip is shown.
            boolean iscancel = (isEdit() ? false : !isValidatorOk()) || !volidateEntryEntity();
            args.setCancel(iscancel);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity());
        }
    }
    private boolean checkNameOk() {
        String name = getModel().getValue("name").toString();
        return AnalyseRptCommonService.nameFormatCheck(name, getView());
    }
    private boolean isValidatorOk() {
        String number = getModel().getValue("number").toString();
        // The uniqueness check runs only after the format check passes, and is scoped by model id,
        // bizmodel id and form id; the name is checked only when both number checks pass.
        boolean isCheck = AnalyseRptCommonService.numberFormatCheck(number, getView())
                && AnalyseRptCommonService.numberOnlyCheck(number, getModelId(), (Long)getValue("bizmodel","id"), getView().getFormShowParameter().getFormId(), getView());
        return isCheck && checkNameOk();
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is handled. The new row gets a blank, disabled connector, so it
        // starts out like a block-start row.
        int row = e.getRowDataEntities()[0].getRowIndex();
        getModel().setValue("connector","",row);
        getView().setEnable(false,row,new String[]{"connector"});
    }
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int rowIndex = e.getRowIndexs()[0];
        // remember whether the deleted row was an end row, for afterDeleteRow
        getPageCache().put("deleteRow",(boolean)getModel().getValue("isend", rowIndex) ? "1" : "0");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // After deletion, rowIndex points at the row that followed the deleted one. Example:
        // deleting end row 2 makes row 1 the end row, which closes the block that row 2 used to
        // end.
        int rowIndex = e.getRowIndexs()[0];
        IDataModel iDataModel = getModel();
        IFormView iFormView = getView();
        boolean isend = "1".equals(getPageCache().get("deleteRow"));
        if (isend) {
            if (rowIndex > 0) {
                iDataModel.setValue("isend", true, rowIndex - 1);
            }
        } else if (rowIndex - 1 >= 0 && !(Boolean)iDataModel.getValue("isend", rowIndex - 1)) {
        } else {
            iDataModel.setValue("connector", "", rowIndex);
            iFormView.setEnable(false, rowIndex, new String[]{"connector"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is looked at, so a multi-row change updates only one
        // row's block state.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        if("isend".equals(name)) {
            setEndRow(changeData.getRowIndex());
        }
    }
    @Override
    public Long getModelId() {
        return (Long)getValue("model","id");
    }
    private void setDimCombationFilter() {
        // One filter is shared by both pickers: same model, same bizmodel, and metrictype "1" or
        // "2".
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("bizmodel", "=", getValue("bizmodel","id"));
        qFilter.and("metrictype","in",Arrays.asList("1", "2"));
        BasedataEdit dimCombation = (BasedataEdit)getControl("source");
        dimCombation.setQFilter(qFilter);
        dimCombation = (BasedataEdit)getControl("compare");
        dimCombation.setQFilter(qFilter);
    }
    private boolean isEdit() {
        return OperationStatus.EDIT == getView().getFormShowParameter().getStatus();
    }
    /**
     * When a row stops being an end row, its word, graph and number display values are cleared,
     * and the next row joins the block with connector "|" made editable. Example: turning off
     * isend on row 1 of 3 sets row 2's connector to "|". When a row becomes an end row, an
     * existing next row starts a block with a blank, locked connector.
     */
    private void setEndRow(int index) {
        IDataModel iDataModel = getModel();
        IFormView iFormView = getView();
        int count = getModel().getEntryRowCount("entryentity");
        Boolean isend = (Boolean)iDataModel.getValue("isend",index);
        if(!isend) {
            iDataModel.setValue("worddisplay","",index);
            iDataModel.setValue("warngraph","",index);
            iDataModel.setValue("numberdisplay","",index);
            if(index + 1 <= count) {
                iDataModel.setValue("connector","|",index + 1);
                iFormView.setEnable(true,index + 1,new String[]{"connector"});
            }
        } else {
            if (index + 1 < count) {
                iDataModel.setValue("connector", "", index + 1);
                iFormView.setEnable(false, index + 1, new String[]{"connector"});
            }
        }
        // Display fields and warncolor are editable only on end rows.
        iFormView.setEnable(isend,index,new String[]{"worddisplay","numberdisplay","warngraph","warncolor"});
    }


    /**
     * An empty grid fails. Otherwise rows are checked in order, and the first row with empty
     * required fields reports its 1-based number and the joined captions. Example: a second row
     * that follows a non-end row and has no connector and no source reports row 2 with both
     * captions.
     */
    private boolean volidateEntryEntity() {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if(entryentity.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("条件分录不能为空。","JudgeConditionEditPlugin_9","epm-eb-formplugin",new Object[0]));
            return false;
        }
        int rowIndex = 0;
        List<String> nonColumn = new ArrayList<String>(16);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            rowIndex = i + 1;
            for(Map.Entry<String,String> entry : coulumKey.entrySet()) {
                String key = entry.getKey();
                // Reads as (connector on a block-start row) || (value non-empty). A connector may
                // be empty only on row 0 or on a row after an end row; every other key needs a
                // non-empty string form.
                if ("connector".equals(key) && (i == 0 || entryentity.get(i - 1).getBoolean("isend")) ||
                        (row.get(key) != null && row.get(key).toString().length() != 0)) {
                    continue;
                }
                nonColumn.add(entry.getValue());
            }
            if(nonColumn.size() > 0) {
                getView().showTipNotification(ResManager.loadResFormat("条件分录第%1行存在空值 ：%2"
                        ,"JudgeConditionEditPlugin_12", "epm-eb-formplugin", new Object[]{rowIndex,String.join("、",nonColumn)}));
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same lock rules as setEndRow to bound data. The connector is locked on
     * block-start rows and the display fields on non-end rows. The cell list is cleared after each
     * row so locks do not carry over to the next row.
     */
    private void lockCell() {
        IFormView view = getView();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        List<String> cells = new ArrayList<String>(4);
        for (int i = 0; i < entryentity.size(); i++) {
            if(i == 0 || entryentity.get(i - 1).getBoolean("isend")) {
                cells.add("connector");
            }
            if (!entryentity.get(i).getBoolean("isend")) {
                cells.add("worddisplay");
                cells.add("numberdisplay");
                cells.add("warngraph");
            }
            view.setEnable(false, i, cells.toArray(new String[0]));
            cells.clear();
        }
    }
}
