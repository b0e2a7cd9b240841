// Stand-in for the host platform: before an F7 picker opens; cancel stops it, its show parameter can be changed.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeF7SelectEvent extends CancelEventArgs {
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }
}
