package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions for messages and logs.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The message of the innermost cause (its class name when it has none). */
    public static String getMessage(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : root.getClass().getName();
    }

    /** The stack trace. */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
