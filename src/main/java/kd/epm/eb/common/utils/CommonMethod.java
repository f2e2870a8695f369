package kd.epm.eb.common.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermission;

/**
 * Shared behaviour of the budgeting plug-ins: a form opened in the new budgeting application (BG or
 * BG-RP) is marked in its page cache, so that the plug-in can tell it later.
 */
public interface CommonMethod {

    String BG_MARK = "bgmark";

    /** Show-parameter entry holding the time (epoch ms) the form was asked to open. */
    String OPEN_PAGE_TIME = "openPageTime";

    /** The permission item for viewing a form. */
    String VIEW_PERM_ITEM = "47150e89000000ac";

    IFormView getView();

    /** Marks the view's page cache with the app it was opened in, when that is a new-application app. */
    default void setBgMarkOnSetView(IFormView view) {
        if (view != null && view.getPageCache() != null && NewEbAppUtil.isNewEbForm(view)) {
            view.getPageCache().put(BG_MARK, NewEbAppUtil.getSpecialApp(view));
        }
    }


    default void setOpenPageTime(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCustomParam(OPEN_PAGE_TIME, System.currentTimeMillis());
    }

    /** Hook for the plug-ins' own pre-open checks; nothing by default. */
    default void ebPreOpen(PreOpenFormEventArgs e) {
    }

    /**
     * A form opened for a model (custom parameter "model") needs the view item of that model, unless the
     * user has root permission on it; otherwise the open is cancelled. An open that ebPreOpen already
     * cancelled keeps its own message.
     */
    default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter param = e.getFormShowParameter();
        Long modelId = IDUtils.toLong(param.getCustomParam("model"));
        if (e.isCancel() || !(this instanceof EBPermission) || modelId == null || modelId == 0L) {
            return;
        }
        if (((EBPermission) this).checkItemPermission(getUserId(), modelId, param.getAppId(), param.getFormId(), VIEW_PERM_ITEM) == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您没有该页面的查看权限。", "CommonMethod_0", "epm-eb-common"));
        }
    }

    /** A form that its opener marked as one of the new application ("newEbForm") is marked in its page cache too. */
    default void setBgMarkBeforeBindData() {
        IFormView view = getView();
        Object newEbForm = view == null ? null : view.getFormShowParameter().getCustomParam("newEbForm");
        if (view != null && view.getPageCache().get(BG_MARK) == null && "true".equals(String.valueOf(newEbForm))) {
            view.getPageCache().put(BG_MARK, ApplicationTypeEnum.BG.getAppnum());
        }
    }

    /**
     * A form of the new application opened for a model (custom parameter "model") shows that model in
     * its empty "model" field; afterSetBgDefaultField follows.
     */
    default void setBgDefaultField() {
        IFormView view = getView();
        if (!isNewEbForm() || view.getModel() == null || view.getModel().getDataEntityType() == null
                || view.getModel().getDataEntityType().getProperty("model") == null) {
            return;
        }
        Long modelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        if (modelId != null && modelId != 0L && view.getModel().getValue("model") == null) {
            view.getModel().setValue("model", modelId);
            afterSetBgDefaultField();
        }
    }

    /** Hook run after setBgDefaultField filled the defaults; nothing by default. */
    default void afterSetBgDefaultField() {
    }

    /** Whether the form was marked as one of the new application (BG or BG-RP). */
    default boolean isNewEbForm() {
        IFormView view = getView();
        return view != null && StringUtils.isNotEmpty(view.getPageCache().get(BG_MARK));
    }

    /** The BG-RP entity whose permissions stand for this form's; null when there is none. */
    default String getBGRPSpecialEntity() {
        return null;
    }

    default Long getUserId() {
        return UserUtils.getUserId();
    }

    default boolean notEmpty(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    /**
     * The property prop of the data object in field key; the field's value itself when prop is
     * null or the field holds no data object; null when the field is empty.
     */
    default Object getValue(String key, String prop) {
        Object value = getView().getModel().getValue(key);
        return value instanceof DynamicObject && prop != null ? ((DynamicObject) value).get(prop) : value;
    }
}
