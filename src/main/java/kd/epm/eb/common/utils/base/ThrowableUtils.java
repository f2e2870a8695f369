package kd.epm.eb.common.utils.base;

/**
 * Messages of throwables.
 */
public class ThrowableUtils {

    private ThrowableUtils() {
    }

    /** The message of the throwable, else of its nearest cause that has one, else its class name. */
    public static String getMessageString(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t.getMessage() != null) {
                return t.getMessage();
            }
        }
        return throwable.getClass().getName();
    }
}
