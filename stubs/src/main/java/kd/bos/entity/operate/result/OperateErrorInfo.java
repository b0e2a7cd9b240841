// Stand-in for the host platform: error message of an operation result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String title;
    private String message;

    /**
     * Arguments ignored here; the platform class keeps them.
     */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {}

    public void setTitle(String title) { this.title = title; }
    @Override public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String toString() { return (title == null ? "" : title + ": ") + message; }
}
