// Stand-in for the host platform: event before an operation runs; source is the FormOperate.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object source) { super(source); }
}
