// Stand-in for the host platform (kd.bos): the listener of an entry row click.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
