// Stand-in for the host platform (kd.bos): an entry grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

/**
 * An entry grid. When split into pages the host calls {@link #onFetchPageData} with a 1-based page
 * index to fill the entry with one page.
 */
public class EntryGrid extends AbstractGrid {

    private boolean splitPage;
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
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

    /** Adds these cell styles (colours of single cells). */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
