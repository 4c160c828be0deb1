// Stand-in for the host platform (kd.bos): the filter a list is opened with.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list shows the records passing the filter and every filter of the list. */
public class ListFilterParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public QFilter getFilter() {
        return filter;
    }

    /** Sets the main filter; null removes it. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The further filters, a live list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
