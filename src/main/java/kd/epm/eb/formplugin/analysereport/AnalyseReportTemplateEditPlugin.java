/*
 * Edit dialog for one analysis-report template that validates the form and hands the result back
 * to the opener as an AnalyseReportTemplate rather than persisting it here. afterCreateNewData
 * sets the model from the parent, loads the template from JSON when opened in EDIT status, and
 * limits the business-model picker to that model. Clicking OK runs validator, then getReportData,
 * returns the object to the parent and closes the form. Number uniqueness is checked only while
 * the id is 0, and name uniqueness is checked against every template of the model except the one
 * being edited.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.entity.AnalyseReportTemplate;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * description: 分析表模板编辑页面
 */
public class AnalyseReportTemplateEditPlugin extends AbstractFormPlugin {

    private static final String MODEL = "model";

    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        // Only the toolbar's item clicks are routed to itemClick, and BTN_OK is the one key it
        // acts on.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model comes from the parent. The business-model picker is restricted to it.
        Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
        // The model is set before the edit values and the picker filter, because both the filter
        // and the later uniqueness queries use this model id.
        getModel().setValue(MODEL, modelid);
        this.setValueWhenEdit();
        BasedataEdit bizmodel = (BasedataEdit)this.getControl("bizmodel");
        //业务模型过滤
        bizmodel.setQFilter(new QFilter(MODEL,"=",modelid));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_OK:
                this.confirm();
                break;
            // Any other toolbar key is ignored.
            default:
        }
    }

    private void confirm() {
        if (!validator()) {
            return;
        }
        // The flag is cleared before close, so closing after returning the data does not raise an
        // unsaved-changes prompt.
        this.getView().returnDataToParent(getReportData());
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    private boolean validator() {
        // 检查编码格式
        String number = (String)this.getModel().getValue("number");
        // A failed format check ends validation before any uniqueness query runs.
        if(!AnalyseRptCommonService.numberFormatCheck(number,this.getView())){
            return false;
        }
        // 新增时检验体系下编码之唯一性
        Long id = (Long) this.getModel().getValue("id");
        // An id of 0 means a new template, so the number is checked for uniqueness only then. An
        // edit whose data carried no id also stays at 0 and is checked.
        if (id == 0) {
            QFBuilder qf = new QFBuilder(MODEL, "=", this.getModelId());
            qf.add("number", "=", number);
            if (QueryServiceHelper.exists("eb_analysereporttemplate", qf.toArrays())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码在该体系下已经存在","AnalyseReportTemplateEditPlugin_0", "epm-eb-formplugin"));
                //编辑状态下重新开放编码
                if (isEdit()) {
                    this.getView().setEnable(Boolean.TRUE, "number");
                }
                return false;
            }
        }
        // 检查体系下名称之唯一性
        QFBuilder qf = new QFBuilder(MODEL, "=", this.getModelId());
        String name = this.getModel().getValue("name").toString();
        qf.add("name", "=", name);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_analysereporttemplate", "id,number", qf.toArray());
        //去除编辑中的数据
        objectMap.remove(id);
        if (objectMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("名称在该体系下已经存在","AnalyseReportTemplateEditPlugin_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getValue(MODEL, "id");
    }

    private AnalyseReportTemplate getReportData() {
        IDataModel iDataModel = this.getModel();
        // The returned template gets number, name, description, model, enable flag and business
        // model from the form; the record id is not copied onto it.
        AnalyseReportTemplate template = new AnalyseReportTemplate();
        template.setNumber(iDataModel.getValue("number").toString());
        template.setName(iDataModel.getValue("name").toString());
        template.setDescription(iDataModel.getValue("description").toString());
        template.setModelid(this.getModelId());
        template.setEnable((Boolean) iDataModel.getValue("status"));
        DynamicObject bizModel = (DynamicObject) iDataModel.getValue("bizmodel");
        // The business-model id is set only when one is chosen, and is otherwise left as the
        // template's default.
        if (bizModel != null) {
            template.setBizModelid(bizModel.getLong("id"));
        }
        return template;
    }

    private boolean isEdit() {
        // Edit mode follows the status the parent opened the form with, not whether the data has
        // an id.
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    private void setValueWhenEdit() {
        if (isEdit()) {
            // In edit mode the parent passes the template as JSON under "data".
            String t = (String) this.getView().getFormShowParameter().getCustomParam("data");
            AnalyseReportTemplate temp = SerializationUtils.fromJsonString(t, AnalyseReportTemplate.class);
            // Number and business model cannot be changed once the template exists.
            this.getView().setEnable(Boolean.FALSE, "number");
            IDataModel iDataModel = this.getModel();
            iDataModel.setValue("number", temp.getNumber());
            iDataModel.setValue("name", temp.getName());
            iDataModel.setValue("description", temp.getDescription());
            iDataModel.setValue("status", temp.isEnable());
            // The business model is set by its id, and the field is then locked below.
            iDataModel.setValue("bizmodel", temp.getBizModelid());
            Long id = temp.getId();
            // Without an id the template keeps id 0, and validator treats it as new.
            if (id != null) {
                iDataModel.setValue("id", id);
            }
            this.getView().setEnable(Boolean.FALSE, "bizmodel");
        }
    }
}
