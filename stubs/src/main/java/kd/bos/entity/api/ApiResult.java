// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.api;

/** What a web API answers: success with data, or failure with a message. */
public class ApiResult {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.errorCode = "1";
        result.message = message;
        return result;
    }

    public static ApiResult ex(Exception e) {
        ApiResult result = fail(e.getMessage());
        result.errorCode = e.getClass().getSimpleName();
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data;
    }
}
