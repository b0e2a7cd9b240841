// Stand-in for the host platform: cancellable event before an item click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeItemClickEvent extends CancelEventArgs {
    public BeforeItemClickEvent(Object source) { super(source); }
}
