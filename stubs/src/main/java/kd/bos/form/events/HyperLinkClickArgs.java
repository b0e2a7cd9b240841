// Stand-in for the host platform: cancellable wrapper of a hyperlink click.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.hyperLinkClickEvent = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }
}
