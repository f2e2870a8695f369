package kd.epm.eb.common.ebcommon.common.log;

/**
 * A watching logger of the spread services: hands its messages to kd.epm.eb.common.log.WatchLogger.
 */
public class WatchLogger {

    private final kd.epm.eb.common.log.WatchLogger logger;

    WatchLogger(kd.epm.eb.common.log.WatchLogger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(Throwable e) {
        logger.error(e);
    }
}
