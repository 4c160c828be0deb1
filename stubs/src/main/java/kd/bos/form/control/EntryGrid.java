// Stand-in for the host platform (kd.bos): an entry grid control.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.stub.Host;

/**
 * An entry grid (50 rows a page unless set). To turn a page the host calls
 * {@link #onFetchPageData} through {@link #fetchPage} with a 1-based page index to fill the entry
 * with one page.
 */
public class EntryGrid extends AbstractGrid {

    public EntryGrid() {
        getEntryState().setPageRows(50);
    }

    /** The host asks {@link #fetchPage} of every grid; no effect here. */
    public void setSplitPage(boolean splitPage) {
    }

    /** Rows per page. */
    public int getPageRow() {
        return getEntryState().getPageRows();
    }

    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    /** Fills the entry with page {@code pageIndex} (1-based); false when this grid does not page itself. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** Stand-in only: the host fetches page pageIndex (1-based) at the current page size. */
    public boolean fetchPage(int pageIndex) {
        return onFetchPageData(pageIndex, getPageRow());
    }

    /** Adds these cell styles (colours of single cells). */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle c : styles) {
            Host.log("style " + getKey() + ": " + c.getFieldKey() + "," + c.getRow() + " " + c.getForeColor());
        }
    }
}
