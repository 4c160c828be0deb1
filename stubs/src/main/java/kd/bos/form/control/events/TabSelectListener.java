// Stand-in for the host platform (kd.bos): the listener of a tab page change.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
