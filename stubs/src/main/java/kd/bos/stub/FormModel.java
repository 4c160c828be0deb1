// Stand-in for the host platform (kd.bos): the data model of a form view.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The record of a form and the current row of each entry. A key is a header field, an entry
 * field (without a row: the entry's current row), {@code <basedata>_id}, or an undeclared key
 * (a plain value on the record, or with a row on the first entry's row). setValue fires
 * propertyChanged on the form's plug-ins when the value changes (references compare by id),
 * except between beginInit and endInit.
 */
public class FormModel extends AbstractFormDataModel implements IDataModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int init;
    private boolean loaded;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setType(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** New data: a record with the fields' default values. */
    void newData() {
        data = new DynamicObject(type);
        currentRows.clear();
        loaded = true;
    }

    /** Loads the stored record; false when there is none. */
    boolean load(Object pk) {
        DynamicObject rec = DataStore.find(type.getName(), pk);
        if (rec == null) {
            return false;
        }
        data = rec;
        currentRows.clear();
        loaded = true;
        return true;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public boolean isDataLoaded() {
        return loaded;
    }

    /** Nothing to do here: the stand-in does not ask to save changes on close. */
    @Override
    public void setDataChanged(boolean dataChanged) {
    }

    /** The entry a field belongs to, or null for a header field (or an unknown key). */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The declared property of a header or entry field, or null. */
    public DynamicProperty property(String key) {
        DynamicProperty p = type.getProperty(key);
        String entry = entryOf(key);
        if (p == null && entry != null) {
            p = ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
        }
        return p;
    }

    private String baseKey(String key) {
        if (property(key) == null && key.toLowerCase().endsWith("_id") && property(key.substring(0, key.length() - 3)) != null) {
            return key.substring(0, key.length() - 3);
        }
        return key;
    }

    /** The entry of a key with a row, or null for the header. */
    private String entryFor(String key, int row) {
        String base = baseKey(key);
        if (type.getProperty(base) != null) {
            return null;
        }
        String entry = entryOf(base);
        if (entry == null && row >= 0) {
            for (DynamicProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    return p.getName();
                }
            }
        }
        return entry;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryFor(key, rowIndex);
        DynamicObject target = entry == null ? data
                : getEntryEntity(entry, rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryFor(key, rowIndex);
        int row = entry == null ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        DynamicObject target = entry == null ? data : getEntryEntity(entry, row);
        if (target == null) {
            return;
        }
        DynamicProperty p = property(baseKey(key));
        String name = p == null ? key : p.getName();
        Object old = target.get(name);
        Object oldKey = compareKey(old);
        target.set(key, value);
        Object now = target.get(name);
        if (init == 0 && !Objects.equals(oldKey, compareKey(now))) {
            view.firePropertyChanged(new PropertyChangedArgs(p == null ? new DynamicProperty(key, "object") : p,
                    new ChangeData[] {new ChangeData(row, old, now)}));
        }
    }

    /** What decides whether a value changed: a record by its id, rows by their ids, numbers by value. */
    private static Object compareKey(Object v) {
        if (v instanceof DynamicObject) {
            return Values.normId(((DynamicObject) v).getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(compareKey(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row));
            }
            return ids;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        return v;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    /** The user (or the host) moves the focus to a row. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        for (int i = 0; i < rowCount; i++) {
            coll.addNew();
            rows[i] = coll.size() - 1;
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }
}
