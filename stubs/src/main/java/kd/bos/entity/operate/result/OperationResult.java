// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What an operation did: the rows it succeeded on and the errors it met. */
public class OperationResult {
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private boolean success;
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** An error: the operation did not succeed. */
    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(isSuccess() ? "success" : "failed");
        if (!successPkIds.isEmpty()) {
            text.append(' ').append(successPkIds);
        }
        allErrorInfo.forEach(info -> text.append("; ").append(info.getMessage()));
        return text.toString();
    }
}
