package kd.epm.eb.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A log of a class that writes a prefix and a message, and the time since a start.
 */
public class LogUtils {

    private final Log log;

    private LogUtils(Class<?> clazz) {
        log = LogFactory.getLog(clazz);
    }

    public static LogUtils getInstance(Class<?> clazz) {
        return new LogUtils(clazz);
    }

    public void info(String prefix, String message) {
        log.info(prefix + message);
    }

    public void error(String prefix, String message, Throwable e) {
        log.error(prefix + message, e);
    }

    /** The milliseconds since a start time. */
    public static long use(long begin) {
        return System.currentTimeMillis() - begin;
    }
}
