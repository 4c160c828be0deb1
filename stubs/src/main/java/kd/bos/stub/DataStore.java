// Stand-in for the host platform (kd.bos): the in-memory database behind the ORM.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * One table per entity number, records in insertion order. The store keeps copies whose
 * references are ids; every read returns a fresh copy whose references load from the store when
 * first read. New records and rows get ids from a counter starting at 1_000_000_000_000 (above
 * 2^31, so JSON reads them back as Long).
 */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final long FIRST_ID = 1_000_000_000_000L;
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private DataStore() {
    }

    /** Empties every table and restarts the id counter. */
    public static synchronized void clear() {
        TABLES.clear();
        NEXT_ID.set(FIRST_ID);
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /**
     * Loads records: {"entity_number":[{record}, ...], ...}. A record gives its fields by key:
     * basedata by id (or {"id":..}), multi-basedata as a list of ids, entries as lists of row
     * objects, dates as "yyyy-MM-dd[ HH:mm:ss]", mltext as a string; "id" may be given, else one
     * is assigned. Keys the entity does not declare are kept as plain values.
     */
    public static synchronized int load(String json) {
        JSONObject root = JSON.parseObject(json);
        int n = 0;
        for (Map.Entry<String, Object> e : root.entrySet()) {
            MainEntityType type = Metadata.get(e.getKey());
            for (Object rec : (List<?>) e.getValue()) {
                save(fromJson(type, (Map<?, ?>) rec));
                n++;
            }
        }
        return n;
    }

    private static DynamicObject fromJson(DynamicObjectType type, Map<?, ?> rec) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<?, ?> f : rec.entrySet()) {
            String key = String.valueOf(f.getKey());
            Object v = f.getValue();
            DynamicProperty p = type.getProperty(key);
            if (p instanceof EntryProp && v instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object row : (List<?>) v) {
                    rows.add(fromJson(((EntryProp) p).getDynamicCollectionItemPropertyType(), (Map<?, ?>) row));
                }
            } else if (p instanceof MulBasedataProp && v instanceof List) {
                List<Object> ids = new ArrayList<>();
                ((List<?>) v).forEach(x -> ids.add(x instanceof Map ? ((Map<?, ?>) x).get("id") : x));
                o.set(key, ids);
            } else if (p instanceof BasedataProp && v instanceof Map) {
                o.set(key, ((Map<?, ?>) v).get("id"));
            } else {
                o.set(key, v);
            }
        }
        return o;
    }

    /**
     * Inserts or updates a record; assigns ids to it and its rows when they have none, and a record's
     * empty masterid (where the entity has one) its own id. Returns its id.
     */
    public static synchronized Object save(DynamicObject obj) {
        Object given = Values.normId(obj.getPkValue());
        if (given instanceof Long && (Long) given >= NEXT_ID.get()) {
            NEXT_ID.set((Long) given + 1);
        }
        assignIds(obj);
        if (obj.getDataEntityType().getProperty("masterid") != null && Values.isEmptyId(obj.get("masterid"))) {
            obj.set("masterid", obj.getPkValue());
        }
        Object pk = Values.normId(obj.getPkValue());
        if (Values.isEmptyId(pk)) {
            throw new KDBizException("A record of " + obj.getDataEntityType().getName() + " needs an id");
        }
        table(obj.getDataEntityType().getName()).put(pk, obj.copyAsStored());
        return obj.getPkValue();
    }

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = save(objs[i]);
        }
        return pks;
    }

    private static void assignIds(DynamicObject obj) {
        DynamicProperty id = obj.getDataEntityType().getProperty("id");
        if (id != null && "long".equals(id.getKind()) && Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    assignIds(rows.get(i));
                    if (p instanceof EntryProp) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** A fresh copy of the record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> t = entity == null ? null : TABLES.get(entity.toLowerCase());
        DynamicObject rec = t == null || pk == null ? null : t.get(Values.normId(pk));
        return rec == null ? null : rec.copyAsStored();
    }

    /** Fresh copies of all records of the entity, in insertion order. */
    public static synchronized List<DynamicObject> records(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> t = TABLES.get(entity.toLowerCase());
        if (t != null) {
            t.values().forEach(r -> list.add(r.copyAsStored()));
        }
        return list;
    }

    /** Fresh copies of the records that meet every filter (null filters are skipped). */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject r : records(entity)) {
            if (Query.matches(r, filters, null)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Deletes the records that meet the filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject r : select(entity, filters)) {
            n += delete(entity, r.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(entity.toLowerCase());
        return t != null && t.remove(Values.normId(pk)) != null;
    }

    /** Whether a basedata or multi-basedata field of any stored record refers to that record. */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        for (Map<Object, DynamicObject> t : TABLES.values()) {
            for (DynamicObject r : t.values()) {
                if (refers(r, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject r, String entity, Object pk) {
        for (DynamicProperty p : r.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp) {
                if (entity.equalsIgnoreCase(((BasedataProp) p).getRefEntity(r))
                        && Values.eq(Values.normId(r.get(p.getName() + "_id")), Values.normId(pk))) {
                    return true;
                }
            } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                for (DynamicObject row : r.getDynamicObjectCollection(p.getName())) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The entity numbers that have a table. */
    public static synchronized Collection<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }
}
