package kd.epm.eb.formplugin.dataModelTrans.Util;

import kd.bos.logging.Log;

/**
 * Helpers of the model transfer.
 */
public class DataModelUtil {

    private DataModelUtil() {
    }

    /** Writes a step of the transfer to the given log. */
    public static void doLog(String info, Log log) {
        log.info("data-model-trans-log : " + info);
    }
}
