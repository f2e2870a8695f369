package kd.epm.eb.common.ebcommon.common.log;

/**
 * Watching loggers (messages carry the time since the logger was made), by class.
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(kd.epm.eb.common.log.BcmLogFactory.getWatchLogInstance(true, clazz));
    }
}
