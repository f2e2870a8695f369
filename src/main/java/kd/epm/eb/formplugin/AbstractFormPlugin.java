/*
 * Base for form plugins that keep the current model id in the page cache under "model".
 * dealModelChanged4Bg writes that entry when a new-app form's model field changes, and getModelId
 * reads it back, giving 0 when it is absent. The model cache helper, the business app id, the
 * hyperlink permission check and the dimension permission check all derive from this value. The
 * lifecycle hooks add view marks, open-time, app and view-permission checks, and run the upgrade
 * intercept and permission check before clicks and operations. putCache and getCache store other
 * values in the page cache as JSON.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

public abstract class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod, UpgradeHandler {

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
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The item permission is checked for the current user and page model, against the resolved
        // app's id and the view's entity id.
        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        //模型权限
        int is = this.checkItemPermission(
                userId,
                modelId,
                AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                this.getView().getEntityId(),
                "4715a0df000000ac"
        );

        // A result of 0 counts as denied: only a user with root permission on the model may go on,
        // and anyone else gets a KDBizException that stops the hyperlink handling. Any other
        // result returns normally.
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            } else {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * On a page of the new application, the model chosen in its "model" field becomes the page's model
     * (page cache "model", which getModelId reads).
     */
    protected void dealModelChanged4Bg(PropertyChangedArgs e) {
        // Returns without changing the cache when the form is not a new-app form or the change set
        // is null or empty; only the first changed row is read.
        if (!isNewEbForm() || e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        Object value = e.getChangeSet()[0].getNewValue();
        // The new value is either the referenced model object, from which its "id" is read, or a
        // raw id converted by IDUtils; a cleared field gives null and so removes the key.
        Long modelId = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : IDUtils.toLong(value);
        if (modelId == null || modelId == 0L) {
            // The key is removed rather than set to "0", and getModelId then returns 0L through
            // its empty check.
            getPageCache().remove("model");
        } else {
            getPageCache().put("model", modelId.toString());
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        String modelId = getPageCache().get("model");
        // A missing or empty entry gives 0L; text that is not a number would make Long.valueOf
        // throw NumberFormatException.
        if (StringUtils.isEmpty(modelId)) return 0L;
        return Long.valueOf(modelId);
    }

    /** The model cache of the page's model. */
    public IModelCacheHelper getIModelCacheHelper() {
        // The lookup uses the current page model id on every call, so after the model changes the
        // next call returns that model's cache.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public String getBizAppId() {
        // The budget-app StringUtils is fully qualified here because the imported StringUtils is
        // the platform one. BGRP with no model stays BGRP, and with a model it maps to BG or BGM;
        // any other case uses the form's own app id.
        String appId = kd.epm.eb.common.utils.NewEbAppUtil.getSpecialApp(this.getView());
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(appId) && kd.epm.eb.common.enums.ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            Long modelId = getModelId();
            if (modelId == null || modelId == 0L) return appId;
            appId = kd.epm.eb.common.enums.ApplicationTypeEnum.BGM.getAppnum();
            if (kd.epm.eb.common.utils.NewEbAppUtil.isNewEbModel(modelId)) {
                appId = kd.epm.eb.common.enums.ApplicationTypeEnum.BG.getAppnum();
            }
        } else {
            appId = getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The entry is filed under the app resolved at the time of the call and this page's data
        // entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // The success and failure formats take objNumber as %1 and opName as %2.
        writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractFormPlugin_0", "epm-eb-formplugin", objNumber, opName));
    }

    public void writeFailLog(String opName, String objNumber) {
        writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractFormPlugin_1", "epm-eb-formplugin", objNumber, opName));
    }

    public boolean checkDimPermission(String operate, String dimNum, String memberNum) {
        // A user with root permission on the page model passes for any dimension and member,
        // without loading member permissions.
        if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) return true;
        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNum, this.getModelId(), 0L, DimMembPermType.MANAGER, true);
        // Otherwise the member number must be among the manager-type permitted member numbers of
        // that dimension in the page model; a null set counts as no permission.
        return permMembNumbers != null && permMembNumbers.contains(memberNum);
    }

    @Override
    public void destory() {
        super.destory();
        // Clears the model cache context that getIModelCacheHelper may have filled through
        // getOrCreate.
        ModelCacheContext.remove();
    }

    protected <T> T getFormCustomParam(String settingid) {
        // The cast to T is unchecked, so a parameter of another type only fails with
        // ClassCastException when the caller assigns the result.
        return (T) this.getView().getFormShowParameter().getCustomParam(settingid);
    }

    protected <T> void putCache(String key, T t) {
        // The value is stored as JSON because the page cache holds strings; getCache must be given
        // a matching type to read it back.
        String jsonStr = SerializationUtils.toJsonString(t);
        getPageCache().put(key, jsonStr);
    }

    protected <T> T getCache(String key, Class<?> valueType) {
        String content = getPageCache().get(key);
        // valueType decides the type the JSON is deserialized into, and the cast to T is
        // unchecked.
        return (T) SerializationUtils.fromJsonString(content, valueType);
    }
}
