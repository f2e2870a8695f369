/*
 * Base for list-page plugins that adds budget-app checks and logging to the platform list plugin's
 * lifecycle. Marks are set when the view attaches and again before data binds, and the open time
 * and app checks run before the form opens. Each control click, toolbar item click and form
 * operation first goes through the upgrade intercept and the permission check, keyed by the
 * control key, item key or operation type. The model id, which subclasses must supply, decides the
 * business app id that the log writers attach to every entry, and the model cache context is
 * cleared on destroy.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;

public abstract class AbstractBaseListPlugin extends AbstractBasePlugIn implements EBPermission, EBLicense, CommonMethod, UpgradeHandler {


    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // Runs after super.setView so the view is already attached when the mark is derived from
        // it.
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The open time is recorded before ebPreOpen runs, so it is set whatever that check does.
        setOpenPageTime(e);
        ebPreOpen(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setBgMarkBeforeBindData();
        setBgDefaultField();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            // Only sources that are Controls are checked; the upgrade intercept runs before the
            // permission check, and both receive the same control key.
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        upgradeIntercept(this.getView(), evt.getItemKey());
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations raised by a FormOperate are checked, by their operation type string;
        // other sources pass through unchecked.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    /**
     * getBizAppId treats null or 0 as "no model".
     */
    public abstract Long getModelId();

    public String getBizAppId() {
        // Example: special app BGRP with model 0 returns BGRP; with model 100 it returns BG when
        // isNewEbModel(100) is true, else BGM; with no special app or any other app, the form show
        // parameter's app id is used.
        String appId = NewEbAppUtil.getSpecialApp(getView());
        if (StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            Long modelId = getModelId();
            if (modelId == null || modelId == 0L) return appId;
            appId = ApplicationTypeEnum.BGM.getAppnum();
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                appId = ApplicationTypeEnum.BG.getAppnum();
            }
        } else {
            appId = getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The app is resolved again on every call, so the entry goes under the app that the
        // current model maps to; the entity number is this page's data entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(getBizAppId()).getId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // Fills the localized success format with objNumber as %1 and opName as %2; the failure
        // variant below uses its own resource key.
        writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractBaseListPlugin_3", "epm-eb-formplugin", objNumber, opName));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractBaseListPlugin_4", "epm-eb-formplugin", objNumber, opName));
    }

    /**
     * Same as writeLog, but the entry is filed under the given entity number instead of this
     * page's entity, for logging operations on other objects.
     */
    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNumber);
        logService.addLog(logInfo);
    }

    public void writeFailLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractBaseListPlugin_4", "epm-eb-formplugin", objNumber, opName));
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractBaseListPlugin_3", "epm-eb-formplugin", objNumber, opName));
    }

    @Override
    public void destory() {
        super.destory();
        // Drops the model cache context after the platform teardown has run.
        ModelCacheContext.remove();
    }
}
