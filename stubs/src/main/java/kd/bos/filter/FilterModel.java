// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The filter schemes saved for a form: rows of the store's entity bos_filterscheme (formid, scheme,
 * isdefault, isshare).
 */
public class FilterModel {
    private static final String ENTITY = "bos_filterscheme";
    private String formId;
    private String currentSchemeId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<FilterScheme> getAllSchemeList() {
        return schemes(null);
    }

    public List<FilterScheme> getSchemeList() {
        return schemes(false);
    }

    public List<FilterScheme> getSharedSchemeList() {
        return schemes(true);
    }

    /** Makes the scheme the one in use. */
    public void updateScheme(String schemeId, boolean save, StringBuilder message) {
        this.currentSchemeId = schemeId;
    }

    public String getCurrentSchemeId() {
        return currentSchemeId;
    }

    private List<FilterScheme> schemes(Boolean shared) {
        List<FilterScheme> schemes = new ArrayList<>();
        if (formId == null || !QueryServiceHelper.exists(ENTITY, new QFilter[0])) {
            return schemes;
        }
        QFilter filter = new QFilter("formid", "=", formId);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,scheme,isdefault,isshare", new QFilter[] {filter})) {
            if (shared == null || shared == row.getBoolean("isshare")) {
                schemes.add(new FilterScheme(row.getString("id"), row.getString("scheme"), row.getBoolean("isdefault")));
            }
        }
        return schemes;
    }
}
