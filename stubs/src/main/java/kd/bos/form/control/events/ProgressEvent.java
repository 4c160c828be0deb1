// Stand-in for the host platform (kd.bos): a progress bar's request for the progress.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The listener sets the progress (0 to 100); 100 ends the polling. */
public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
