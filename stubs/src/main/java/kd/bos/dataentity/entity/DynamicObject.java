// Stand-in for the host platform (kd.bos): a record (entity data, entry row or query row).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

/**
 * A record of a type. Keys match case-insensitively. Declared fields read their kind's default
 * when unset ("" for text, 0 for numbers); undeclared keys hold plain values. A basedata field
 * holds a record or only its id; the record is loaded from the store when first read.
 * {@code get("x.y")} follows references and {@code get("x_id")} is a basedata field's id (0L
 * when empty; for a multi-basedata field, its first row's). Entry and multi-basedata fields are
 * never null.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return read(p);
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            DynamicProperty bp = type.getProperty(base);
            if (bp instanceof BasedataProp) {
                return refId(bp.getName());
            }
            if (bp instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) read(bp);
                return rows.isEmpty() ? (Object) 0L : rows.get(0).get("fbasedataid_id");
            }
            Object v = values.get(base);
            if (v != null) {
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v == null && "id".equalsIgnoreCase(rest) && type.getProperty(head) instanceof BasedataProp) {
                return refId(head);
            }
        }
        return null;
    }

    private Object refId(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v == null ? (Object) 0L : v;
    }

    private Object read(DynamicProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (p instanceof BasedataProp) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            DynamicObject ref = DataStore.find(((BasedataProp) p).getRefEntity(this), v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            if (v == null) {
                v = p.toStored(null);
                values.put(name, v);
            }
            return v;
        }
        return v == null ? p.getDefaultValue() : v;
    }

    /** Sets a field (converted to its kind) or an undeclared key (as given). */
    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(key.substring(0, key.length() - 3));
        }
        if (p == null) {
            values.put(key, value);
        } else {
            values.put(p.getName(), p.toStored(value));
        }
    }

    /** Stand-in only: whether the key is declared or has been set. */
    public boolean containsProperty(String key) {
        return type.getProperty(key) != null || values.containsKey(key);
    }

    /** Stand-in only: the declared property names, then the undeclared keys that were set. */
    public Set<String> keys() {
        Set<String> keys = new LinkedHashSet<>();
        type.getProperties().forEach(p -> keys.add(p.getName()));
        for (String k : values.keySet()) {
            if (type.getProperty(k) == null) {
                keys.add(k);
            }
        }
        return keys;
    }

    /**
     * Stand-in only: a copy in the form the store keeps: references as their ids, entries and
     * multi-basedata rows copied the same way.
     */
    public DynamicObject copyAsStored() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                Object pk = ((DynamicObject) v).getPkValue();
                v = Values.isEmptyId(pk) ? null : pk;
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
                src.forEach(r -> rows.add(r.copyAsStored()));
                v = rows;
            } else if (v instanceof LocaleString) {
                OrmLocaleValue l = new OrmLocaleValue();
                l.putAll((LocaleString) v);
                v = l;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /** The value as a long; 0 when unset or empty. */
    public long getLong(String key) {
        Long v = Values.toLong(get(key));
        return v == null ? 0L : v;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    /** The value as a BigDecimal; ZERO when unset. */
    public BigDecimal getBigDecimal(String key) {
        BigDecimal v = Values.toDecimal(get(key));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(Values.toBool(get(key)));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + get("id");
    }
}
