// Stand-in for the host platform (kd.bos): the event in which a plug-in may supply a control object.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** The host asks for the control with a key; a plug-in may replace the one offered. */
public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private transient Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
