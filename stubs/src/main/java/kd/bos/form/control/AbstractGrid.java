// Stand-in for the host platform (kd.bos): a grid control bound to an entry.
package kd.bos.form.control;

import java.io.Serializable;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * A grid showing the rows of an entry (its key is the entry's by default); its items are the
 * column controls. It keeps its paging and selection state.
 */
public abstract class AbstractGrid extends Container {

    private String entryKey;
    private final GridState entryState = new GridState();

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** The selected rows (0-based). */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Selects these rows and sets the focus row. */
    public void selectRows(int[] rows, int focusRow) {
        entryState.selectedRows = rows == null ? new int[0] : rows.clone();
        entryState.focusRow = focusRow;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(RowClickEventListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    /** Paging and selection of a grid. */
    public static class GridState implements Serializable {

        private static final long serialVersionUID = 1L;

        private int currentPageIndex = 1;
        private int pageRows;
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        /** The current page, 1-based. */
        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
