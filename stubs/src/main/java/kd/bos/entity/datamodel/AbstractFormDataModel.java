// Stand-in for the host platform (kd.bos): the base of the form data models.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** A form's data model; the form engine's model extends it. */
public abstract class AbstractFormDataModel implements IDataModel {

    /** The row of an entry at this index, or null. */
    public abstract DynamicObject getEntryEntity(String entryKey, int rowIndex);
}
