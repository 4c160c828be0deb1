// Stand-in for the host platform (kd.bos): a row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

/** A query row read by column name. */
public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public String getString(String field) {
        return data.getString(field);
    }

    public Long getLong(String field) {
        return Values.toLong(data.get(field));
    }
}
