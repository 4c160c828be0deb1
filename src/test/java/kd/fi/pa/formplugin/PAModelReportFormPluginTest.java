/*
 * Drives the model report form pa_modelreport through one scenario. TestRecords seeds orgs,
 * periods, dimensions and two analysis models, and Host opens the form. The test then sets fields,
 * opens F7 pickers and runs operations, and checks the model values and the query and tip lines
 * that Host.out() collected. The pks helper reduces a picker's rows to their primary keys.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

class PAModelReportFormPluginTest {

    @Test
    void theModelSetsTheFiltersTheDefaultsAndPeriodOrDateRangeAndTheQueryCarriesThePeriod() {
        // Period 63 has periodtype 52 while dimension 32 groups by periodtype 51, and org 42 has
        // enable '0', so the pickers below are expected to offer only periods 61 and 62 and only
        // org 41.
        TestRecords.load("{'bos_org':[{'id':41,'number':'O1'},{'id':42,'number':'O0','enable':'0'}],"
                + "'bd_period':[{'id':61,'number':'P1','name':'一月','periodtype':51},{'id':62,'number':'P2','name':'二月','periodtype':51},{'id':63,'number':'P3','periodtype':52}],"
                + "'pa_dimension':[{'id':31,'dimensiontype':'1','dimensionsource':'bos_org'},"
                + "{'id':32,'dimensiontype':'4','typefield':'periodtype','group':51},{'id':33,'dimensiontype':'5'}],"
                + "'pa_analysismodel':[{'id':21,'dimension_entry':[{'dimension':31,'necessity_dim':'2'},{'dimension':32,'necessity_dim':'1','field_name':'period'}]},"
                + "{'id':22,'dimension_entry':[{'dimension':33,'necessity_dim':'1'}]}]}");
        Host.reset();
        FormView report = Host.open("pa_modelreport", null, null);
        // Opening the org picker before any model exists is expected to log the first of the two
        // tips checked at the end.
        report.f7("org", -1);
        report.set("model", 21L, -1);
        assertEquals(Arrays.asList(41L, 61L), Arrays.asList(report.getModel().getValue("org_id"), report.getModel().getValue("period_id")));
        assertEquals(Arrays.asList(41L), pks(report, "org"));
        assertEquals(Arrays.asList(61L, 62L), pks(report, "period"));
        report.op("query");
        report.op("refresh");
        // The period changes between the two refreshes, so the third query line shows the refresh
        // still sending 61; only the next query sends 62.
        report.set("period", 62L, -1);
        report.op("refresh");
        report.op("query");
        // a refresh runs the last query again with its one period filter
        String p1 = "period=P1 一月 #61, startdate=, enddate=, periodfilter=(period = 61), periodtext=一月";
        assertEquals(Arrays.asList(p1, p1, p1, "period=P2 二月 #62, startdate=, enddate=, periodfilter=(period = 62), periodtext=二月"),
                Host.out().stream().filter(l -> l.startsWith("query")).map(l -> l.substring(l.indexOf("period="))).collect(Collectors.toList()));
        // Model 22 has only a dimensiontype '5' dimension, which swaps the period field for the
        // date range.
        report.set("model", 22L, -1);
        assertTrue(report.isVisible("daterange"));
        assertFalse(report.isVisible("period"));
        report.op("query");
        assertEquals(Arrays.asList("tip: 请先选择分析模型。", "tip: 请选择过滤条件:日期范围。"),
                Host.out().stream().filter(l -> l.startsWith("tip")).collect(Collectors.toList()));
    }

    private static Object pks(FormView report, String key) {
        return report.f7(key, -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
