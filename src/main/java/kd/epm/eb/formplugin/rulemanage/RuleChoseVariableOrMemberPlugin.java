/*
 * Lets the user choose between a dimension member and a period variable, or, when opened with an
 * isFun parameter, between a member and a function, and passes the choice back to the opening
 * form. In isFun mode btnnext returns the radio value directly. Otherwise btnnext opens either a
 * member F7 or a period variable list. The close callback of that child then forwards its return
 * data, wrapped in a Pair tagged with the action id, and closes this form. The model id and
 * dimension number come from the "model" and "dimension" custom params.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

public class RuleChoseVariableOrMemberPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btnnext gets a click listener, so click handles no other control.
        this.addClickListeners("btnnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The presence of the isFun key, whatever its value, switches the prompt text and the
        // caption of the variable field to function wording.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("isFun")) {
            this.getModel().setValue("textareafield", ResManager.loadKDString("请选择成员或者函数，点击确认",
                    "RuleChoseVariableOrMemberPlugin_1", "epm-eb-formplugin", new Object[0]));
            FieldEdit varialbe = (FieldEdit)this.getView().getControl("variable");
            varialbe.setCaption(new LocaleString(ResManager.loadKDString("函数", "RuleChoseVariableOrMemberPlugin_2",
                    "epm-eb-formplugin", new Object[0])));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnnext".equals(control.getKey())) {
            String chose = (String) this.getModel().getValue("radiogroupfield");
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("isFun")) {
                this.getView().returnDataToParent(chose);
                this.getView().close();
            } else {
                // Radio value "1" opens the member selector; any other value, including null when
                // nothing is picked, opens the period variable list.
                if ("1".equals(chose)) {
                    this.openMemberPage();
                } else {
                    this.openVariablePage();
                }
            }
        }
    }

    private void openVariablePage() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eb_periodvariable", false);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // The model and budget period dimension filters are added only when checkIsVar reports
        // isNeedVar; the list's existing filters are kept and extended, or a new list is started
        // when there are none.
        Boolean isNeedVar = TemplateVarCommonUtil.checkIsVar("isNeedVar", "");
        if (isNeedVar) {
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(16);
            }

            qFilters.add(new QFilter("model", "=", this.getModelId()));
            qFilters.add(new QFilter("dimension.number", "=", SysDimensionEnum.BudgetPeriod.getNumber()));
            listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, (List)null));
        }
        // The callback id selectPeriodVariable is matched in closedCallBack, which returns the
        // chosen rows to the parent.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectPeriodVariable"));
        this.getView().showForm(listShowParameter);
    }

    private void openMemberPage() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        String dimNumber = this.getDimNumber();
        Long modelId = this.getModelId();
        // Single-select member F7 on the dimension given by the "dimension" custom param, with
        // selections returned as ListSelectedRow.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Each recognised action id returns a Pair of that id and the child's raw return data,
        // which may be null on cancel; any other id is ignored and leaves this form open.
        switch (actionId) {
            case "selectMember":
                getView().returnDataToParent(new Pair("selectMember", event.getReturnData()));
                getView().close();
                break;
            case "selectVariable":
                getView().returnDataToParent(new Pair("selectVariable", event.getReturnData()));
                getView().close();
                break;
            case "selectPeriodVariable":
                getView().returnDataToParent(new Pair("selectPeriodVariable", event.getReturnData()));
                getView().close();
                break;
        }
    }

    private String getDimNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam("dimension");
    }

    @Override
    public Long getModelId() {
        // The "model" custom param must be a Long or absent; any other type makes this cast throw
        // ClassCastException.
        return (Long)this.getView().getFormShowParameter().getCustomParam("model");
    }

}
