package kd.epm.eb.formplugin.reportscheme.command;

import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * Saves the open report of the page through its report plug-in (the cube save and what follows).
 */
public class SaveCommand extends BgTaskExecuteCommand {

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        AbstractReportPlugin reportPlugin = formPlugin.getReportProcessPlugin();
        if (reportPlugin != null) {
            reportPlugin.saveReportData();
        }
    }
}
