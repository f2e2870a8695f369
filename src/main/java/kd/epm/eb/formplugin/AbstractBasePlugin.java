/*
 * Base for ordinary form plugins built on the main/sub-model plugin, with the same lifecycle hooks
 * as the list base. Those hooks set view marks, run the open-time and app checks, set default
 * fields before binding, and run the upgrade intercept and permission check ahead of each click,
 * item click and operation. This class also checks view permission before the form opens. Its
 * model id defaults to 0, so unless a subclass overrides getModelId the business app id stays the
 * special app or the form's own app. Logging and the cache clean-up on destroy follow the list
 * base.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;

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
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractBasePlugin;

public abstract class AbstractBasePlugin extends MainSubAbstractBasePlugin implements EBPermission, EBLicense, EbMembPerm, CommonMethod, UpgradeHandler {

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        setOpenPageTime(e);
        ebPreOpen(e);
        // View permission is checked last, after the open time and the app pre-open check.
        checkViewPermPreOpen(e);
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
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
            // The upgrade intercept runs before the permission check; both use the clicked
            // control's key.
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
        if (args.getSource() instanceof FormOperate) {
            // Operations are checked by their type string; sources that are not FormOperates are
            // not checked.
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // A return of 0 means "no model": with special app BGRP, getBizAppId then returns BGRP
        // itself, so subclasses bound to a model must override this.
        return 0L;
    }

    public String getBizAppId() {
        String appId = NewEbAppUtil.getSpecialApp(this.getView());
        // Only the BGRP special app is remapped, to BG for a new-type model or BGM otherwise;
        // every other case uses the app id from the form show parameter.
        if (StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            Long modelId = getModelId();
            if (modelId == null || modelId == 0L) return appId;
            appId = ApplicationTypeEnum.BGM.getAppnum();
            if (NewEbAppUtil.isNewEbModel(modelId)) {
                appId = ApplicationTypeEnum.BG.getAppnum();
            }
        } else {
            appId = this.getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The app id is resolved per call through getBizAppId; the entity is this page's data
        // entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // Success and failure messages fill objNumber as %1 and opName as %2 under this class's
        // own resource keys.
        writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractBasePlugin_1", "epm-eb-formplugin", objNumber, opName));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractBasePlugin_2", "epm-eb-formplugin", objNumber, opName));
    }

    @Override
    public void destory() {
        super.destory();
        // Clears the model cache context after the parent's teardown.
        ModelCacheContext.remove();
    }
}
