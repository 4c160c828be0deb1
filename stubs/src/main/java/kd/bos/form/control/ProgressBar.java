// Stand-in for the host platform (kd.bos): a progress bar control.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

/** While started, the host polls its progress listeners. */
public class ProgressBar extends Control {

    private int percent;
    private boolean started;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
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
