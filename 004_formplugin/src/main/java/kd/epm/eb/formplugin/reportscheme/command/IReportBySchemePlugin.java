package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * What the report-preparation plug-in (reports by scheme) offers the commands it runs.
 */
public interface IReportBySchemePlugin extends IFormPlugin {

    /** The current page. */
    IFormView getView();

    /** The plug-in of the open report. */
    AbstractReportPlugin getReportProcessPlugin();
}
