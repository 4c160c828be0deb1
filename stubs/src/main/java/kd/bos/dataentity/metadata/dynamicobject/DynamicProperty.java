// Stand-in for the host platform (kd.bos): a property of a data entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.stub.Values;

/**
 * A field of an entity. The kind is one of the metadata kinds (text, mltext, long, integer,
 * decimal, boolean, date, combo, basedata, mulbasedata, entry, itemclasstype) or "object" for
 * a plain value (query columns). The kind decides the default read value and the conversion
 * done on write.
 */
public class DynamicProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String kind;
    private LocaleString displayName;
    private Object defaultValue;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    /** Stand-in only: the metadata kind of the field. */
    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Writes the value without any event. */
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** Stand-in only: the metadata's default value of the field. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The Java type of the field's values. */
    public Class<?> getPropertyType() {
        switch (kind) {
            case "text": case "combo": case "itemclasstype": return String.class;
            case "mltext": return OrmLocaleValue.class;
            case "long": return Long.class;
            case "integer": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "boolean": return Boolean.class;
            case "date": return java.util.Date.class;
            default: return Object.class;
        }
    }

    /** The value read when nothing is set: the metadata's default, else "" for text, 0 for numbers, false, or null. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "text": case "combo": case "itemclasstype": return "";
            case "mltext": return new OrmLocaleValue();
            case "long": return 0L;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** Stand-in only: converts a written value to what the field holds. */
    public Object toStored(Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
            case "text": case "combo": case "itemclasstype":
                return v.toString();
            case "mltext":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue l = new OrmLocaleValue();
                if (v instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) v).forEach((k, x) -> l.put(String.valueOf(k), x == null ? null : x.toString()));
                } else {
                    l.setLocaleValue(v.toString());
                }
                return l;
            case "long": return Values.toLong(v);
            case "integer": {
                Long n = Values.toLong(v);
                return n == null ? null : Integer.valueOf(n.intValue());
            }
            case "decimal": return Values.toDecimal(v);
            case "boolean": return Values.toBool(v);
            case "date": return Values.toDate(v);
            default: return v;
        }
    }
}
