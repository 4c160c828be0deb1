// Stand-in for the host platform (kd.bos): a tab control, its pages being its items.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }
}
