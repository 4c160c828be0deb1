// Stand-in for the host platform (kd.bos): a toolbar item click.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The source is the toolbar control; the item key names the clicked item. */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
