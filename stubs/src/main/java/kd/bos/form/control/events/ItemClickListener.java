// Stand-in for the host platform (kd.bos): the listener of a toolbar item click.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
