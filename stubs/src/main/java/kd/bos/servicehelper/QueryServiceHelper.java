// Stand-in for the host platform (kd.bos): queries returning flat rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Query;

/** Flat rows keyed by the select items as written; see kd.bos.stub.Query. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Query.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.query(entity, fields, filters, orderBy, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, filters).isEmpty();
    }

    /** The ids of the matching records (top below 1 means all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : Query.query(entity, "id", filters, orderBy, -1)) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.get("id"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * This stub ignores algoKey, which the host platform uses to name the query's data set, and
     * builds the DataSet from rows already read into memory.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(Query.query(entity, fields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return new DataSet(Query.query(entity, fields, filters, orderBy, top));
    }
}
