package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * A plug-in that holds a report's spread manager.
 */
public interface IReportModelSupport {

    IEbSpreadManager getSpreadManager();

    void setEbSpreadManager(IEbSpreadManager ebSpreadManager);

    void cacheSpreadManager();
}
