// Stand-in for the host platform (kd.bos): the event before a basedata field's F7 list opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * Carries the field and the list's show parameter (a ListShowParameter) the listeners
 * may change; the list shows only the records passing the custom filters and the list filter.
 */
public class BeforeF7SelectEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final transient DynamicProperty property;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, DynamicProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
