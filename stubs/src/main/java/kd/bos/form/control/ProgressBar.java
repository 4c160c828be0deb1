// Stand-in for the host platform (kd.bos): a progress bar control.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

/** While started, the host polls its progress listeners. */
public class ProgressBar extends Control {

    private boolean started;

    /** The bar shows the percent its listeners report; no effect here. */
    public void setPercent(int percent) {
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void addProgressListener(ProgresssListener listener) {
        addListener(ProgresssListener.class, listener);
    }
}
