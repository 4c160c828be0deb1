// Stand-in for the host platform (kd.bos): the parameters a report form is opened with.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Adds the query (filter values) the report starts with. */
public class ReportShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
