// Stand-in for the host platform (kd.bos): a pick made in a basedata field's F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

/** The source is the field's editor. */
public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
