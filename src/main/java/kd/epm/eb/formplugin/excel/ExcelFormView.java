package kd.epm.eb.formplugin.excel;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * The page a report runs in for the Excel add-in: a form view with no browser behind it. Its
 * spread is the container that collects the sheet operations for the add-in, and it takes its
 * page id, app and entity from the show parameter it is initialized with.
 */
public class ExcelFormView extends FormView {

    private final ExcelSpreadContainer spreadContainer;

    public ExcelFormView(ExcelSpreadContainer spreadContainer) {
        super(new FormShowParameter(), new FormConfig());
        this.spreadContainer = spreadContainer;
    }

    public ExcelSpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    @Override
    public void initialize(FormShowParameter showParameter) {
        parameter.setPageId(showParameter.getPageId());
        parameter.setAppId(showParameter.getAppId());
        if (showParameter.getFormConfig() != null) {
            config.setEntityTypeId(showParameter.getFormConfig().getEntityTypeId());
        }
        super.initialize(showParameter);
    }

    /** The page cache the caller added as a service, shared by the add-in's requests of one page. */
    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }
}
