// Stand-in for the host platform (kd.bos): an event a handler can cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public CancelEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
