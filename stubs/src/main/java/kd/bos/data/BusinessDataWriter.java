// Stand-in for the host platform (kd.bos): writing records.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

/** Saves records to the store (insert or update; new ones get ids). */
public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return DataStore.save(objs);
    }
}
