package kd.epm.eb.formplugin.executeanalyse;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.report.IReportView;
import kd.bos.report.events.SearchEvent;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the EB report pages whose filter panel sits on the form: before the page is first bound,
 * the defaults that initDefaultQueryParam puts into the query's filter are set into the page's
 * fields of the same names. search, filterContainerSearchClick and afterSetModelValue (after a saved
 * filter scheme's values were set) are the subclasses' hooks.
 */
public abstract class ReportFormPlugin extends AbstractFormPlugin {

    private static final String DEFAULTS_SET = "reportFilterDefaultsSet";

    /** A report page's view. */
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (getPageCache().get(DEFAULTS_SET) != null) {
            return;
        }
        getPageCache().put(DEFAULTS_SET, "true");
        ReportQueryParam queryParam = new ReportQueryParam();
        initDefaultQueryParam(queryParam);
        FilterInfo filter = queryParam.getFilter();
        if (filter == null) {
            return;
        }
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            FilterItemInfo item = filter.getFilterItem(property.getName());
            if (item != null) {
                getModel().setValue(property.getName(), item.getValue());
            }
        }
    }

    /** Puts the default filter values of the query into queryParam; none by default. */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Runs the query of the filter panel; nothing by default. */
    public void search(SearchEvent evt) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** After the values of a saved filter scheme were set into the page; nothing by default. */
    public void afterSetModelValue(DynamicObject scheme) {
    }
}
