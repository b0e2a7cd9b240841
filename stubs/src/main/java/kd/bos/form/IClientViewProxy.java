// Stand-in for the host platform: actions sent to the client (e.g. "download" with a URL).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
