// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/** Shows a form's filter schemes in its filter control. */
public class FilterSchemeUIProxy {
    private final IFormView view;
    private final String filterKey;

    public FilterSchemeUIProxy(IFormView view, FilterModel model, String entityId, String filterKey, Map<String, Object> params,
            String formId) {
        this.view = view;
        this.filterKey = filterKey;
    }

    public void loadSchemeList(List<FilterScheme> schemes, List<FilterScheme> sharedSchemes, boolean selectDefault, SchemeCodeType type) {
        FormView.record(view, filterKey + ": " + schemes.size() + " scheme(s), " + sharedSchemes.size() + " shared");
    }
}
