// Stand-in for the host platform's API: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    /** The message with each "{}" replaced by the next argument. */
    private static String format(String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void debug(String msg) {
                logger.fine(msg);
            }

            public void info(String msg) {
                logger.info(msg);
            }

            public void debug(String msg, Object... args) {
                logger.fine(() -> format(msg, args));
            }

            public void info(String msg, Object... args) {
                logger.info(format(msg, args));
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void warn(String msg, Object... args) {
                logger.warning(format(msg, args));
            }

            public void warn(Throwable t) {
                logger.log(Level.WARNING, String.valueOf(t), t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
