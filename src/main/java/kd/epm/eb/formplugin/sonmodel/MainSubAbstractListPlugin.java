package kd.epm.eb.formplugin.sonmodel;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * Base of the EB list plug-ins whose data main and sub models share.
 */
public abstract class MainSubAbstractListPlugin extends AbstractListPlugin {

    /** Reloads the list "billlistap"; its setFilter listeners run again. */
    protected void initBillList() {
        getBillListControl().refresh();
    }

    /** What a subclass passes on about the row (object) to main/sub model handling; nothing by default. */
    public Map<String, Object> getMainSubParams(Object object) {
        return new HashMap<>(16);
    }
}
