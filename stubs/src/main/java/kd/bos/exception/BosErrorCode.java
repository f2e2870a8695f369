// Stand-in for the host platform's API: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    private BosErrorCode() {
    }
}
