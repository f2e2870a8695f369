/*
 * Reads and writes remembered values in eb_userremember, one row per current user, form id and
 * remember key, with four keys in use. Each getter wraps the stored value with its key in a
 * UserRememberEntity, or returns null when no row exists. Each saver updates the matching row, or
 * creates it first, and then saves it. Boolean settings are stored as the strings "true" or
 * "false".
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The export settings the current user made last time on a form (eb_userremember): whether cells
 * are divided, whether page dimensions are included, and the file and sheet naming rules.
 */
public class ExportReportListUserRememberController {

    private static final String ENTITY = "eb_userremember";

    /**
     * The controller holds no state of its own, so this single instance can be shared.
     */
    private static final ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();

    private ExportReportListUserRememberController() {
    }

    public static ExportReportListUserRememberController getInstance() {
        return INSTANCE;
    }

    public UserRememberEntity getIsDivideCell(String formId) {
        return get(formId, "isdividecell");
    }

    public UserRememberEntity getIsIncludePageDim(String formId) {
        return get(formId, "isincludepagedim");
    }

    public UserRememberEntity getFileNameRemember(String formId) {
        return get(formId, "filename");
    }

    public UserRememberEntity getSheetNameRemember(String formId) {
        return get(formId, "sheetname");
    }

    public void saveIsDivideCell(boolean divideCell, String formId) {
        save(formId, "isdividecell", String.valueOf(divideCell));
    }

    public void saveIsIncludePageDim(boolean includePageDim, String formId) {
        save(formId, "isincludepagedim", String.valueOf(includePageDim));
    }

    public void saveFileNameRemember(String value, String formId) {
        save(formId, "filename", value);
    }

    public void saveSheetNameRemember(String value, String formId) {
        save(formId, "sheetname", value);
    }

    /**
     * A row matches only when all three filters hold; the user is taken from UserUtils.getUserId
     * at call time.
     */
    private static QFilter[] filters(String formId, String key) {
        return new QFilter[] {new QFilter("user", "=", UserUtils.getUserId()), new QFilter("formid", "=", formId),
                new QFilter("rememberkey", "=", key)};
    }

    private static UserRememberEntity get(String formId, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "value", filters(formId, key));
        return row == null ? null : new UserRememberEntity(UserUtils.getUserId(), formId, key, row.getString("value"));
    }

    private static void save(String formId, String key, String value) {
        // The key fields are loaded along with the value because the row is saved back below.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "user,formid,rememberkey,value", filters(formId, key));
        // The first save for a user, form and key creates the row and sets its three key fields.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", UserUtils.getUserId());
            row.set("formid", formId);
            row.set("rememberkey", key);
        }
        // The value is overwritten on every save, so the last save wins.
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
