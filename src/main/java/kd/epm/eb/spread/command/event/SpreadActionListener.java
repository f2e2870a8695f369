package kd.epm.eb.spread.command.event;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;

/**
 * A plug-in told of clicks and entered values on its spread.
 */
public interface SpreadActionListener {

    void cellClick(SpreadSelector selector);

    void cellValueUpdate(CellValueEvent cellValueEvent);
}
