/*
 * Hands out new long ids from the platform's global generator, as numbers or as decimal text.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * New global ids.
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }
}
