// Stand-in for the host platform (kd.bos): the view of a report (its filter form and its queries).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report: its model is the filter form. The operation "query" (the search button) makes a
 * query of the filter values, one filter item per header field (null when empty); "refresh"
 * runs the last query again (before the first one: the show parameter's query, run on opening,
 * else a query with no filter items). Each report plug-in's verifyQuery must pass before the query runs.
 */
public class ReportView extends FormView {
    private ReportQueryParam queryParam;

    public ReportView(FormMeta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
        ReportQueryParam q = param instanceof ReportShowParameter ? ((ReportShowParameter) param).getQueryParam() : null;
        queryParam = q != null ? q : new ReportQueryParam();
    }

    /** New filter data; a report opened with a query runs it. */
    @Override
    protected void bindData(Object pk) {
        entityTypeEvent();
        super.bindData(null);
        if (!queryParam.getFilter().getFilterItems().isEmpty()) {
            query(queryParam);
        }
    }

    /** The query of the filter form's values. */
    public ReportQueryParam filterParam() {
        ReportQueryParam q = new ReportQueryParam();
        for (DynamicProperty p : model.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof EntryProp)) {
                Object v = model.getValue(p.getName());
                boolean empty = v instanceof Collection && ((Collection<?>) v).isEmpty() || v != null && v.toString().isEmpty();
                q.getFilter().addFilterItem(p.getName(), empty ? null : v, null);
            }
        }
        return q;
    }

    /** Runs a query when every report plug-in's verifyQuery passes; false when one refuses it. */
    public boolean query(ReportQueryParam q) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(q)) {
                return false;
            }
        }
        queryParam = q;
        List<String> items = new ArrayList<>();
        for (FilterItemInfo i : q.getFilter().getFilterItems()) {
            items.add(i.getPropName() + "=" + (i.getValue() == null ? "" : Host.text(i.getValue())));
        }
        Host.log("query " + meta.id + ": " + String.join(", ", items));
        return true;
    }

    @Override
    protected void hostOperation(String key, String arg) {
        if ("query".equals(key)) {
            query(filterParam());
        } else if ("refresh".equals(key)) {
            query(queryParam);
        } else {
            super.hostOperation(key, arg);
        }
    }
}
