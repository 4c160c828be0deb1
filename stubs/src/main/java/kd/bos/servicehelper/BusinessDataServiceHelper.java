// Stand-in for the host platform (kd.bos): loading whole records (references loaded) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/**
 * Whole records with entries; references load when read. The select fields are not needed
 * (every field is loaded); "from cache" reads the store like the others.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The record, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = DataStore.select(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.select(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The records of those ids that exist, in the order of the ids. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.find(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Matching records by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        DataStore.select(entity, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    /** The records of those ids that exist, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.find(entity, pk);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }
}
