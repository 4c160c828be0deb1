// Stand-in for the host platform (kd.bos): the base class of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A plug-in of a report's filter form; the host asks {@link #verifyQuery} before each query. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
