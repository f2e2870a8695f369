package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * The new budgeting application (BG) and its special sub-apps, told from a model or a view.
 */
public class NewEbAppUtil {

    private NewEbAppUtil() {
    }

    /** A model of the new application: its report type is BG. */
    public static boolean isNewEbModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(CommonUtils.getReportType(modelId));
    }

    /** The app a view was opened in (the root view's app when the view has none). */
    public static String getSpecialApp(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            String appId = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                return appId;
            }
        }
        return null;
    }

    public static boolean isNewEbApp(IFormView view) {
        return ApplicationTypeEnum.BG.getAppnum().equals(getSpecialApp(view));
    }

    public static boolean isSpecialBGRPApp(IFormView view) {
        return ApplicationTypeEnum.BGRP.getAppnum().equals(getSpecialApp(view));
    }

    /** A form of the new application: opened in BG, or in BG-RP. */
    public static boolean isNewEbForm(IFormView view) {
        return isNewEbApp(view) || isSpecialBGRPApp(view);
    }

    /** The first row (by number) of an entity in a model, all of its fields; null for none. */
    public static DynamicObject getDefaultObj(String entity, Long modelId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("model", "=", modelId)}, "number", 1);
        DynamicObject row = rows == null || rows.isEmpty() ? null : rows.get(0);
        return row == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
    }
}
