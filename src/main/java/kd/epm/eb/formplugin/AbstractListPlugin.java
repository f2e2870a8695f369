/*
 * Base for list-form plugins that applies column hiding, permission and upgrade checks, logging
 * and model-cache handling to every list that extends it. Before columns are built, it removes the
 * columns whose keys subclasses add through two template hooks. Button clicks, toolbar item clicks
 * and form operations each pass the control key or operation type to the permission check, and
 * clicks also go through the upgrade interception first. Hyperlink clicks resolve the real entity
 * id and check one fixed permission item for it. getModelId and getBizAppId feed the permission,
 * log and cache calls, and destory drops the model cache context.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ServiceFactory;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 负责统一列表权限、许可控制的功能
 * <p>
 * 说明：
 * <pre>
 *  {@link #isNewEbForm()}，为新版单据时额外隐藏 {@link #addColumnKeysToHide4NewEb(Set)} 中添加的列表字段。<br/>
 *  {@link #getModelId()}，继承插件类需要用到模型权限时重写。<br/>
 * </pre>
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin implements EBPermission,
        EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod, UpgradeHandler {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Runs after the platform has filled the column list, so the hook-supplied keys can remove
        // columns from the finished set.
        hideColums(args);
    }

    /**
     * Collects keys from addColumnKeysToHide, plus addColumnKeysToHide4NewEb only when isNewEbForm
     * is true, then drops each column whose list field key is in the set. For example, if a hook
     * adds "entity", every column with list field key "entity" is removed.
     */
    private void hideColums(BeforeCreateListColumnsArgs args) {
        Set<String> toHideKeys = new HashSet<>(16);
        addColumnKeysToHide(toHideKeys);

        if (isNewEbForm()) {
            addColumnKeysToHide4NewEb(toHideKeys);
        }

        // An empty set skips the column list entirely.
        if (notEmpty(toHideKeys)) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(col -> toHideKeys.contains(col.getListFieldKey()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setBgMarkBeforeBindData();
        setBgDefaultField();
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    /**
     * The steps run in a fixed order: the open time is recorded first, then ebPreOpen runs, and
     * only after that the view permission check.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        setOpenPageTime(e);
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }

    /**
     * 获取列表控件
     *
     * @return 列表控件 billlistap
     */
    public BillList getBillListControl() {
        // The cast fails if the control under "billlistap" is not a BillList.
        BillList billList = (BillList) this.getControl("billlistap");
        return billList;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only Control sources carry a key. Upgrade interception runs before the permission check
        // for the same key.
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
        // The operation type serves as the permission key. Operations whose source is not a
        // FormOperate are not checked here.
        if (args.getSource() instanceof FormOperate) {
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String entityId = this.getView().getEntityId();
        this.upgradeIntercept(this.getView(), "");
        //加入拦截需要兼容BG-RP下的特殊单据
        String specialEntity = this.getBGRPSpecialEntity();
        if (StringUtils.isNotEmpty(specialEntity)) {
            entityId = specialEntity;
        }
        // The app info id comes from getBizAppId, so the check follows the model-based app choice.
        // A result of 0 means the item is not granted.
        int is = this.checkItemPermission(this.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), entityId, "4715a0df000000ac");
        // 无权限时，拥有模型根权限的用户仍放行
        if (is == 0) {
            // For example, if is == 0 but the user holds root permission on the model, the click
            // proceeds. Otherwise it fails with a localized business exception.
            if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) {
                return;
            } else {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractListPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String entityId = this.getView().getEntityId();
        IFormView view = this.getView();
        // Generic list hosts ("bos_list" and "bos_templatetreelist") report their own form id, so
        // the bill form id they list is used instead.
        if (view instanceof ListView && "bos_list".equals(entityId)) {
            entityId = ((ListView) view).getBillFormId();
        } else if (view instanceof ListView && "bos_templatetreelist".equals(entityId)) {
            entityId = ((ListView) view).getBillFormId();
        }
        this.upgradeIntercept(this.getView(), "");
        //加入拦截需要兼容BG-RP下的特殊单据
        String specialEntity = this.getBGRPSpecialEntity();
        if (StringUtils.isNotEmpty(specialEntity)) {
            entityId = specialEntity;
        }
        // Uses the same permission item as hyperLinkClick, with the localized "modify" operation
        // name for the message.
        doEBCheckPermission(entityId, "4715a0df000000ac", ResManager.loadKDString("修改", "AbstractListPlugin_4", "epm-eb-formplugin", new Object[0]));
    }

    /** The model cache of the page's model. */
    public IModelCacheHelper getIModelCacheHelper() {
        // The helper is keyed by getModelId, so with the default the key is 0.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public boolean isCheckModel() {
        return true;
    }

    /**
     * 模型主键，默认返回0，需要模型权限的子类重写
     *
     * @return 模型主键
     */
    public Long getModelId() {
        // 0 stands for "no model". getBizAppId treats 0 and null alike and keeps the special app
        // id in that case.
        return 0L;
    }

    public String getBizAppId() {
        // If the special app equals the BGRP app number and a model id is set, the result is the
        // BG app number for a new EB model and the BGM number otherwise. BGRP with model 0 stays
        // BGRP. Any other or empty special app falls back to the app id in the form show
        // parameter.
        String appId = NewEbAppUtil.getSpecialApp(this.getView());
        if (StringUtils.isNotEmpty(appId) && ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            Long modelId = this.getModelId();
            if (modelId != null && modelId != 0L) {
                appId = ApplicationTypeEnum.BGM.getAppnum();
                if (NewEbAppUtil.isNewEbModel(modelId)) {
                    appId = ApplicationTypeEnum.BG.getAppnum();
                }
            }
        } else {
            appId = this.getView().getFormShowParameter().getAppId();
        }
        return appId;
    }

    public String getBizEntityNumber() {
        // Used as the log entity when none is given explicitly.
        return this.getModel().getDataEntityType().getName();
    }

    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log records the resolved business app's id, not necessarily the form's own app.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * 操作成功日志
     *
     * @param opName 操作名称
     */

    public void writeSuccessLog(String opName, String objNumber) {
        // 编号%1，%2成功
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractListPlugin_1", "epm-eb-formplugin", new Object[]{objNumber, opName}));
    }

    /**
     * 操作失败日志
     *
     * @param opName 操作名称
     */
    public void writeFailLog(String opName, String objNumber) {
        // 编号%1，%2失败
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractListPlugin_2", "epm-eb-formplugin", new Object[]{objNumber, opName}));
    }

    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {

        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Same as writeLog, but logs against the caller's entity number instead of the current
        // data entity.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * 操作失败日志
     *
     * @param opName 操作名称
     */
    public void writeFailLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        this.writeLogWithEntityNumber(entityNumber, opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractListPlugin_2", "epm-eb-formplugin", new Object[]{objNumber, opName}));
    }

    /**
     * 操作成功日志
     *
     * @param opName 操作名称
     */
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        // 编号%1，%2成功
        this.writeLogWithEntityNumber(entityNumber, opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractListPlugin_1", "epm-eb-formplugin", new Object[]{objNumber, opName}));
    }

    @Override
    public void destory() {
        super.destory();
        // Runs after the platform's teardown and discards the model cache context, so a later
        // getIModelCacheHelper call has to create a new one.
        ModelCacheContext.remove();
    }

    // #region -- getter/setter

    // FormCustomParams
    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    protected <T> T getFormCustomParam(String key) {
        // The cast is unchecked. A wrong T shows up as a ClassCastException where the caller
        // assigns the result, and a missing key gives whatever getCustomParam returns for it.
        return (T) getView().getFormShowParameter().getCustomParam(key);
    }
    // #endregion -- getter/setter

    // #region -- template method

    /**
     * 添加列表中需要隐藏的属性
     * e.g. colsToHide.add("entity");
     * <p>
     * /注意 仅处理新旧兼容的属性,不能随意隐藏补充
     *
     * @param colsToHide 需要隐藏的列表字段标识
     * @see #hideColums(BeforeCreateListColumnsArgs)
     */
    protected void addColumnKeysToHide(Set<String> colsToHide) {
    }

    /**
     * 新版单据时，添加列表中需要额外隐藏的属性
     * e.g. colsToHide.add("model");
     * <p>
     * /注意 仅处理新旧兼容的属性, 不能随意隐藏补充
     * <p>
     * 仅在 {@link #isNewEbForm()} 为真时调用
     *
     * @param colsToHide 需要隐藏的列表字段标识
     * @see #hideColums(BeforeCreateListColumnsArgs)
     */
    protected void addColumnKeysToHide4NewEb(Set<String> colsToHide) {
    }
    // #endregion -- template method

}
