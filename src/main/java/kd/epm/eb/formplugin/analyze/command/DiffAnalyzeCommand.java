package kd.epm.eb.formplugin.analyze.command;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;

/**
 * A command of the difference analysis page: execute runs beforeExecute, which takes the page's
 * plug-in and view, then doExecute and afterExecute.
 */
public abstract class DiffAnalyzeCommand {

    protected IDiffAnalyzePlugin formPlugin;

    protected IFormView formView;

    public void execute(IDiffAnalyzePlugin formPlugin) {
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }

    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
    }

    protected abstract void doExecute(IDiffAnalyzePlugin formPlugin);

    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
    }
}
