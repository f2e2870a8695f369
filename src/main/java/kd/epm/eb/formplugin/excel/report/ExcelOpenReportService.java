package kd.epm.eb.formplugin.excel.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * The report an Excel add-in request opens: the report of the request's template runs headless,
 * as a POIFixReportProcess for a fixed template and a POIDynamicReportProcess otherwise, on an
 * Excel form view whose spread is a container that collects the sheet's operations for the
 * add-in. Requests with the same page cache id share the report's page cache.
 */
public class ExcelOpenReportService implements IExcelOpenReportBaseService {

    private final ExcelOpenReportParams openReportParams;

    private AbstractReportPlugin reportPlugin;

    private IFormView view;

    public ExcelOpenReportService(ExcelOpenReportParams openReportParams) {
        this.openReportParams = openReportParams;
    }

    /** The report plug-in of the request's template, made on the first call; null when the template does not exist. */
    @Override
    public AbstractReportPlugin getReportPlugin() {
        if (reportPlugin == null) {
            DynamicObject template = queryTemplateDynamicObj(openReportParams.getBaseInfo().getTemplateId());
            if (template == null) {
                return null;
            }
            ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
            reportPlugin = BgTemplateTypeEnum.EBFIX.getNumber().equals(template.getString("templatetype"))
                    ? new POIFixReportProcess(spreadContainer, template.getString("name"), null, true)
                    : new POIDynamicReportProcess(spreadContainer, template.getString("name"), true);
            view = iniFormView(openReportParams);
            reportPlugin.setView(view);
            reportPlugin.initialize();
        }
        return reportPlugin;
    }

    @Override
    public IFormView getView() {
        getReportPlugin();
        return view;
    }
}
