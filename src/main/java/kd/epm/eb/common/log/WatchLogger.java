package kd.epm.eb.common.log;

import kd.bos.logging.Log;

/**
 * A logger that, when watching, prefixes each message with the milliseconds since it was made, so
 * the steps of a long job can be timed from its log.
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    private final long start = System.currentTimeMillis();

    WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    private String text(String message) {
        return watch ? "[" + (System.currentTimeMillis() - start) + "ms] " + message : message;
    }

    public void info(String message) {
        log.info(text(message));
    }

    public void error(String message) {
        log.error(text(message));
    }

    public void error(Throwable e) {
        log.error(text(String.valueOf(e.getMessage())), e);
    }
}
