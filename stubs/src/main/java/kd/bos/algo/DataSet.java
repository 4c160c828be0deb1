// Stand-in for the host platform (kd.bos): a query result read once, row by row.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of a query, iterated once. */
public class DataSet implements Iterator<Row>, AutoCloseable {
    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
    }
}
