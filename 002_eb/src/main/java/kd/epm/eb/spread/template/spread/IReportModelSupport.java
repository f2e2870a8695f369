package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * A plug-in that holds a report's template model and spread manager.
 */
public interface IReportModelSupport {

    ITemplateModel getTemplateModel();

    IEbSpreadManager getSpreadManager();

    void setEbSpreadManager(IEbSpreadManager ebSpreadManager);

    void cacheSpreadManager();
}
