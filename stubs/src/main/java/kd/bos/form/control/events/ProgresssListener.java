// Stand-in for the host platform (kd.bos): the listener of a progress bar's polling.
package kd.bos.form.control.events;

/** Called each time a started progress bar asks for the progress. */
public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
