package kd.epm.eb.formplugin.reportscheme.command;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * What the report-preparation plug-in (reports by scheme) offers the commands it runs: the same
 * as a task-execution plug-in, so the task commands run on it too.
 */
public interface IReportBySchemePlugin extends IBgTaskExecutePlugin {

    /** The current page. */
    IFormView getView();

    /** The plug-in of the open report. */
    AbstractReportPlugin getReportProcessPlugin();

    /** The page's special app (custom param "app_special") goes on to the form it opens. */
    default void addSpecialParam(FormShowParameter formShowParameter) {
        Object specialAppId = getView().getFormShowParameter().getCustomParam("app_special");
        if (specialAppId != null) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }
}
