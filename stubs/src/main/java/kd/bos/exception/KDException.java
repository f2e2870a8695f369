// Stand-in for the host platform's API: the platform's exception; the message is the error code's message formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this((Throwable) null, new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args, cause), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    private static String format(ErrorCode code, Object[] args, Throwable cause) {
        String msg = code == null ? null : code.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        if (msg == null && cause != null) {
            return cause.getMessage();
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
