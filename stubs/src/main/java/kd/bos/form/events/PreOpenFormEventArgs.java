// Stand-in for the host platform: event before a form opens (cancel = not opened).
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) { super(parameter == null ? source : parameter); }

    public FormShowParameter getFormShowParameter() { return (FormShowParameter) getSource(); }
}
