package kd.epm.eb.spread.listener;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * A plug-in that owns a spread: its control key, the container that sends commands to it, and the
 * current selection.
 */
public interface ISpreadBaseSupport {

    String getSpreadKey();

    ISpreadContainer getspreadContainer();

    SpreadSelector getSpreadSelector();

    void setSpreadSelector(SpreadSelector spreadSelector);

    void cacheSpreadSelector();
}
