// Stand-in for the host platform (kd.bos): base data reference checks.
package kd.bos.servicehelper.basedata;

import kd.bos.stub.DataStore;

/** Whether any stored record refers to a record through a basedata or multi-basedata field. */
public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        return DataStore.isReferenced(entity, pk);
    }
}
