// Stand-in for the host platform (kd.bos): the event of a field's value having changed.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropertyChangedArgs {

    private final DynamicProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    /** The changed field. */
    public DynamicProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
