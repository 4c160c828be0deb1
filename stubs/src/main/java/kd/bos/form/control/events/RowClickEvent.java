// Stand-in for the host platform (kd.bos): a row clicked in an entry or card entry.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public RowClickEvent(Object source) {
        super(source);
    }
}
