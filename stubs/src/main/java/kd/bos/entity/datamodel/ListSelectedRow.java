// Stand-in for the host platform (kd.bos): a row selected in a list.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }
}
