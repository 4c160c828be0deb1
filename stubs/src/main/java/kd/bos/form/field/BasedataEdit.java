// Stand-in for the host platform (kd.bos): the editor of a basedata field (F7 selection).
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Before the F7 list opens the host fires the before-F7 listeners; after a pick, the after-F7 ones. */
public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(AfterF7SelectListener.class, listener);
    }
}
