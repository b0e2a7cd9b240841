// Stand-in for the host platform: a button.
package kd.bos.form.control;

public class Button extends Control {
    private String operationKey;

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
