package kd.epm.eb.formplugin.sonmodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Control of the data that a main model hands on to its sub models. A row of a sub model carries the
 * sign "subsign" of how it stands to the main model's row it came from.
 */
public class BgmdMainSubControlHelper {

    private static final String SUB_SIGN = "subsign";

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /** A copied row is new data of its own model: the sign it took over from the original is cleared. */
    public void setDefaultValueWhenCopy(DynamicObject copy) {
        if (copy != null && copy.getDynamicObjectType().getProperties().containsKey(SUB_SIGN)) {
            copy.set(SUB_SIGN, null);
        }
    }
}
