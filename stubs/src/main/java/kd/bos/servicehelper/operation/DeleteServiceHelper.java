// Stand-in for the host platform (kd.bos): deleting records.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

/** Deletes records from the store. */
public class DeleteServiceHelper {
    /** Deletes the matching records; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
