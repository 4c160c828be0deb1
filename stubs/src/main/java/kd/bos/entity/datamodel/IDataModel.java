// Stand-in for the host platform (kd.bos): the data model of a form (its record and entries).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * The record a form edits. Keys are field keys (case-insensitive); {@code "<basedata>_id"} reads
 * a reference's id. A field of an entry without a row index means the entry's current row.
 * Changing a value fires propertyChanged on the form's plug-ins, except between
 * {@link #beginInit} and {@link #endInit} and when the value is unchanged.
 */
public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** The record; with {@code includeEntry} its entries are loaded too. */
    DynamicObject getDataEntity(boolean includeEntry);

    boolean isDataLoaded();

    void setDataChanged(boolean dataChanged);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    /** Starts a batch of changes that fire no events; calls nest. */
    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** The current row of an entry, -1 when it has none. */
    int getEntryCurrentRowIndex(String entryKey);

    /** Adds a row and returns its index. */
    int createNewEntryRow(String entryKey);

    /** Adds rows and returns their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Removes every row of an entry. */
    void deleteEntryData(String entryKey);
}
