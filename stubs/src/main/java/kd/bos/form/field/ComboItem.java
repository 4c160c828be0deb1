// Stand-in for the host platform (kd.bos): an item of a combo field or filter column.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String value;
    private LocaleString caption;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** A display option; no effect here. */
    public void setItemVisible(boolean itemVisible) {
    }
}
