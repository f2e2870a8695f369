package kd.epm.eb.formplugin.sonmodel;

import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * Base of the EB list plug-ins whose data main and sub models share.
 */
public abstract class MainSubAbstractListPlugin extends AbstractListPlugin {

    /** Reloads the list "billlistap"; its setFilter listeners run again. */
    protected void initBillList() {
        getBillListControl().refresh();
    }
}
