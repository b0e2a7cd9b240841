// Stand-in for the host platform: result of a form operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    /**
     * Always 0 in this stub; the platform class returns the message type that was set.
     */
    public int getMessageType() { return 0; }
    public int getBillCount() { return billCount; }
    public void setBillCount(int billCount) { this.billCount = billCount; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }
    public Map<Object, String> getBillNos() { return billNos; }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) { this.allErrorInfo = allErrorInfo; }

    public List<IOperateInfo> getAllErrorOrValidateInfo() { return new ArrayList<>(allErrorInfo); }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message == null ? "" : " " + message)
                + (allErrorInfo.isEmpty() ? "" : " errors=" + allErrorInfo);
    }
}
