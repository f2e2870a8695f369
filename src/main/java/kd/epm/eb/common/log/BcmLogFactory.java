package kd.epm.eb.common.log;

import kd.bos.logging.LogFactory;

public class BcmLogFactory {

    /** A logger of the class; watch: its messages carry the time since it was made. */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz), watch);
    }
}
