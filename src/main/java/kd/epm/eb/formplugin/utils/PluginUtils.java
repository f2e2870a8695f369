package kd.epm.eb.formplugin.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Small helpers shared by the EB form plug-ins.
 */
public class PluginUtils {

    private PluginUtils() {
    }

    /** The model F7 lists only the models of the page's application. */
    public static void setModelFilter(BeforeF7SelectEvent event, IFormView view) {
        ListShowParameter showParameter = event.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        if (filterParameter == null) {
            showParameter.setListFilterParameter(new ListFilterParameter(ModelUtil.getModelFilter(view), null));
        } else {
            filterParameter.getQFilters().addAll(ModelUtil.getModelFilter(view));
        }
    }

    /** The view's custom parameter, or null when the view or the parameter is missing. */
    public static Object getCustomParams(IFormView view, String key) {
        return view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getCustomParam(key);
    }
}
