/*
 * Edits the default control settings stored in eb_rulecontroldefault for one model and scenario
 * pair, both passed as custom form parameters. afterCreateNewData loads any existing record into
 * the form and stores in the page cache whether one was found. On confirm, click reads that flag
 * to decide between updating the stored record and creating a new one. Before saving, the
 * coefficient and the controltype/periodclassify pair are validated, and a failure leaves the form
 * open. After a save an operation log entry is written, and the form closes.
 */
package kd.epm.eb.formplugin.control;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class RuleDefaultPlugin extends AbstractFormPlugin {

        /**
         * Keys shared by the form fields, the custom parameters and the entity; ismodify is a
         * page-cache key holding "1" when a record already exists and "0" otherwise.
         */
        private static final String model = "model";
        private static final String scenario = "scenario";
        private static final String ismodify = "ismodify";
        private static final String EB_RULECONTROLDEFAULT = "eb_rulecontroldefault";

        @Override
        public void registerListener(EventObject e){
            super.registerListener(e);
            this.addClickListeners("baritemcancel", "baritemconfirm");
        }

        @Override
        public void click(EventObject evt){
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            switch(key){
                case "baritemcancel":
                    this.getView().close();
                    break;
                case "baritemconfirm":
                    // Flag written by afterCreateNewData; if it is neither "1" nor "0", no record
                    // is built and the form simply closes without saving.
                    String s = this.getPageCache().get(ismodify);
                    IDataModel model1 = this.getModel();
                    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                    Object modelvalue = customParams.get(model);
                    Object scene = customParams.get(scenario);
                    // These filters repeat the model and scenario match used when the form was
                    // loaded, so the same record is found again.
                    QFilter qFilter = new QFilter(model, "=", modelvalue);
                    QFilter qFilter1 = new QFilter(scenario, "=", scene);
                    BigDecimal coefficient = (BigDecimal) model1.getValue("coefficient");
                    // Accepted range is [0,10): 0 and 9.99 pass, while 10 and -0.1 are rejected.
                    // break keeps the form open so the user can correct the value.
                    if (coefficient.compareTo(BigDecimal.ZERO) < 0 || coefficient.compareTo(new BigDecimal(10)) >= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("控制系数范围为[0,10)", "RuleDefaultPlugin_0", "epm-eb-formplugin", new Object[0]));
                        break;
                    }

                    int controltype = Integer.parseInt(model1.getValue("controltype").toString());
                    int periodclassify = Integer.parseInt(model1.getValue("periodclassify").toString());

                    // validateRelation returns a non-empty message when the control type and
                    // period classification do not fit together; an empty result lets the save go
                    // ahead.
                    String validateMessage = BgControlSettingTypeEnum.validateRelation(controltype, periodclassify);
                    if (StringUtils.isNotEmpty(validateMessage)) {
                        this.getView().showErrorNotification(validateMessage);
                        break;
                    }

                    DynamicObject dynamicObject = null;
                    // An existing record is loaded again as a full entity so save updates it;
                    // creator and createtime are set only on a new record.
                    if ("1".equals(s)) {
                        dynamicObject = BusinessDataServiceHelper.loadSingle(EB_RULECONTROLDEFAULT, "id,model,scenario,creator,modifier,createtime,modifytime,controltype,isbeyond,periodclassify,coefficient", new QFilter[]{qFilter, qFilter1});
                    } else if ("0".equals(s)) {
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject(EB_RULECONTROLDEFAULT);
                        dynamicObject.set(model, modelvalue);
                        dynamicObject.set(scenario, scene);
                        dynamicObject.set("creator", UserUtils.getUserId());
                        dynamicObject.set("createtime", TimeServiceHelper.now());
                    }
                    if (dynamicObject != null) {
                        // Modifier, modify time and the edited settings are written on both paths;
                        // the coefficient reuses the value that was already range-checked.
                        dynamicObject.set("modifier", UserUtils.getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        dynamicObject.set("controltype", model1.getValue("controltype"));
                        dynamicObject.set("isbeyond", model1.getValue("isbeyond"));
                        dynamicObject.set("periodclassify", model1.getValue("periodclassify"));
                        dynamicObject.set("coefficient", coefficient);
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                        // The log entry is written only when a record was actually saved.
                        ILogService logService = ServiceFactory.getService(ILogService.class);
                        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("修改", "RuleDefaultPlugin_1", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("修改成功", "RuleDefaultPlugin_2", "epm-eb-formplugin", new Object[0]),  AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getBizEntityNumber());
                        logService.addLog(logInfo);
                    }


                    this.getView().close();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterCreateNewData(EventObject e){
            super.afterCreateNewData(e);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            IDataModel model = this.getModel();
            // The local variable named model shadows the constant, so the class-qualified name is
            // needed to get the field key.
            model.setValue(RuleDefaultPlugin.model, customParams.get(RuleDefaultPlugin.model));
            model.setValue(scenario, customParams.get(scenario));
            QFilter qFilter = new QFilter(RuleDefaultPlugin.model, "=", customParams.get(RuleDefaultPlugin.model));
            QFilter qFilter1 = new QFilter(scenario, "=", customParams.get(scenario));
            // controltype, isbeyond and periodclassify are copied into the form as strings; click
            // later reads controltype and periodclassify back with toString and Integer.parseInt.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(EB_RULECONTROLDEFAULT, "id,model,scenario,creator,modifier,createtime,controltype,isbeyond,periodclassify,coefficient", new QFilter[]{qFilter, qFilter1});
            if (dynamicObject != null) {
                // The flag tells the confirm handler to reload and update this record instead of
                // creating another for the same model and scenario.
                this.getPageCache().put(ismodify, "1");
                model.setValue("creator", Long.valueOf(dynamicObject.getLong("creator")));
                model.setValue("modifier", Long.valueOf(dynamicObject.getLong("modifier")));
                model.setValue("createtime", dynamicObject.getDate("createtime"));
                model.setValue("controltype", dynamicObject.getString("controltype"));
                model.setValue("isbeyond", dynamicObject.getString("isbeyond"));
                model.setValue("periodclassify", dynamicObject.getString("periodclassify"));
                model.setValue("coefficient", dynamicObject.getBigDecimal("coefficient"));
            } else {
                this.getPageCache().put(ismodify, "0");
            }
        }

}
