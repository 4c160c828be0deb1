// Stand-in for the host platform (kd.bos): the listener of a control's click.
package kd.bos.form.control.events;

import java.util.EventObject;

/** The event's source is the clicked control. */
public interface ClickListener {

    void click(EventObject evt);
}
