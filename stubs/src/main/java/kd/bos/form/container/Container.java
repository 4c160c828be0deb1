// Stand-in for the host platform (kd.bos): a container control (panel, flex panel).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control holding other controls. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The child controls, a live list. */
    public List<Control> getItems() {
        return items;
    }

    /** A display option; no effect here. */
    public void setCollapseable(boolean collapseable) {
    }
}
