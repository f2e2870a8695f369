package kd.epm.eb.formplugin.analyze;

import kd.bos.form.IFormView;

/**
 * The difference analysis page as its commands see it: its view, the key of its spread and the
 * caching of its spread manager.
 */
public interface IDiffAnalyzePlugin {

    IFormView getView();

    String getSpreadKey();

    void cacheSpreadManager();
}
