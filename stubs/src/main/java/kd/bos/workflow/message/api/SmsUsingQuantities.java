// Stand-in for the host platform: SMS usage summary of the message centre.
package kd.bos.workflow.message.api;

public class SmsUsingQuantities {
    private Long successSum;

    public Long getSuccessSum() { return successSum; }
    public void setSuccessSum(Long successSum) { this.successSum = successSum; }
}
