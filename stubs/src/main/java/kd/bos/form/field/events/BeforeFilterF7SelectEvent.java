// Stand-in for the host platform (kd.bos): the event before a list filter column's F7 list opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelEventArgs;
import kd.bos.orm.query.QFilter;

/** The listed records are those of the referenced entity passing the filters. */
public class BeforeFilterF7SelectEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    /** The filters, a live list. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
