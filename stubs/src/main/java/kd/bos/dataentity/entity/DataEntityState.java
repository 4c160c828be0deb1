// Stand-in for the host platform (kd.bos): the paging state of a record's entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Per entry key: total row count, page size and start row of the rows held. */
public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Integer> rowCount = new HashMap<>();
    private final Map<String, Integer> pageSize = new HashMap<>();
    private final Map<String, Integer> startRow = new HashMap<>();

    public void setEntryRowCount(String entryKey, int count) {
        rowCount.put(entryKey.toLowerCase(), count);
    }

    public int getEntryRowCount(String entryKey) {
        return rowCount.getOrDefault(entryKey.toLowerCase(), -1);
    }

    public void setEntryPageSize(String entryKey, int size) {
        pageSize.put(entryKey.toLowerCase(), size);
    }

    public int getEntryPageSize(String entryKey) {
        return pageSize.getOrDefault(entryKey.toLowerCase(), 0);
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        startRow.put(entryKey.toLowerCase(), index);
    }

    public int getEntryStartRowIndex(String entryKey) {
        return startRow.getOrDefault(entryKey.toLowerCase(), 0);
    }
}
