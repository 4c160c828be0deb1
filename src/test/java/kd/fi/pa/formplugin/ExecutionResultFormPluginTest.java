/*
 * Opens the execution result form on execution logs of model 71. It checks the layout for each
 * execution mode, the view-data action, write-off and the link to an adjustment bill. The tables
 * are registered once for the class. Each test loads its own records and resets Host, so Host.out
 * holds only that test's output. lines keeps, in order, the output lines that start with any of
 * the given prefixes.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

/** The execution result form pa_executionlog on model 71 of TestRecords. */
class ExecutionResultFormPluginTest {

    /**
     * An unfinished JSON object: it ends with a comma and no closing brace, so each use appends
     * the log's own fields and closes it. %d is the organization.
     */
    private static final String LOG = "{'analysis_system':1,'analysis_model':71,'org_field':%d,'itemclasstypefield':'bd_period','startperiod':31,";

    @BeforeAll
    static void registerTables() {
        TestRecords.registerModelTables();
    }

    @Test
    void theLayoutFollowsTheModeAndStatus() {
        // Log 201 is mode 1 with status 3 and two entries, 202 is mode 2, and 203 is mode 3 with
        // adjustment 141.
        TestRecords.load("{" + TestRecords.MODEL + "'pa_executionlog':[" + String.format(LOG, 11) + "'id':201,'execution_mode':'1','execution_status':'3',"
                + "'entryentity':[{'entry_executionstatus':'2'},{'entry_executionstatus':'3'}]},{'id':202,'execution_mode':'2'},"
                + "{'id':203,'execution_mode':'3','adjustentry':[{'adjustid':141}]}],"
                + "'pa_dataadjust':[{'id':141,'billno':'ADJ1','adjuststatus':'2'}]}");
        Host.reset();
        FormView failed = Host.open("pa_executionlog", 201L, null);
        FormView writeOff = Host.open("pa_executionlog", 202L, null);
        FormView adjust = Host.open("pa_executionlog", 203L, null);

        assertEquals("202401 #31", Host.text(failed.getModel().getValue("startperiod")));
        assertTrue(failed.isVisible("startperiod") && !failed.isVisible("daterange") && !failed.isVisible("operate")
                && failed.isVisible("entry_executionstatus") && !failed.isVisible("adjustentry"));
        // Only row 1, the entry with status 3, is styled red.
        assertTrue(Host.out().contains("style entryentity: entry_executionstatus,1 red"));
        assertTrue(!writeOff.isVisible("flexpanelap") && writeOff.isVisible("adjustentry"));
        assertTrue(!adjust.isVisible("entryentity") && adjust.isVisible("adjustentry"));
        // The adjustment row shows the bill number and takes its write-off status from the bill's
        // adjuststatus.
        assertEquals("ADJ1/2", adjust.getModel().getValue("adjustnumber", 0) + "/" + adjust.getModel().getValue("writeoffstatus", 0));
    }

    @Test
    void viewDataOpensTheTraceOfTheRuleRunOrTipsWhenItsLogIsMissing() {
        // Only rule 121 has a pa_ruleexeclog record, with detailtime 5000. The first view-data
        // call passes these on as subexeclogid 301 and timestamp 5000. Row 1, rule 122, has no
        // such record.
        TestRecords.load("{" + TestRecords.MODEL + "'pa_executionlog':[" + String.format(LOG, 11) + "'id':201,'execution_mode':'1',"
                + "'entryentity':[{'rule_pk':121},{'rule_pk':122}]}],'pa_ruleexeclog':[{'id':301,'execution_logpk':201,'rule_pk':121,'detailtime':5000}]}");
        Host.reset();
        FormView v = Host.open("pa_executionlog", 201L, null);
        v.op("viewdata");
        // The first call opened pa_reviewsource_2, so v is made current again and the row
        // selection and second call act on this form.
        Host.setCurrent(v);
        v.selectRow("entryentity", 1);
        v.op("viewdata");

        assertEquals(Arrays.asList("open pa_reviewsource_2 {execlogid=201, id=201, isNeedColor=false, report_analysis=sys, report_analysis_model=model, "
                + "report_analysis_model_id=71, shownumber=false, subexeclogid=301, timestamp=5000}", "tip: 查不到规则执行日志。"),
                lines("open pa_reviewsource_2", "tip:"));
    }

    @Test
    void writeOffRestoresTheSummariesAndMarksTheRunsOnceAndIsRefusedInAClosedPeriod() {
        // Org 12 gets a closed period 31 in pa_periodstatus and its own log 202, while the rule
        // itself runs for org 11.
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'bos_org':[{'id':12}],'pa_periodstatus':[{'model':71,'org':12,"
                + "'period':31,'periodstatus':'1'}],'pa_executionlog':[" + String.format(LOG, 12) + "'id':202,'execution_mode':'1','entryentity':[{'rule_pk':121}]}]}");
        TestRecords.run("businessRuleId", 121L);
        assertEquals("{6601/D1=30.00, 6601/D2=70.00, 6601/common=0, 6602/common=50}", TestRecords.summaries());
        // The run for org 11 created its own log. Log 202 is on org 12, so filtering by org picks
        // the run's log.
        Object runLog = QueryServiceHelper.queryOne("pa_executionlog", "id", new QFilter("org_field", "=", 11L).toArray()).get("id");
        Host.reset();
        FormView v = Host.open("pa_executionlog", runLog, null);
        v.op("writeoff");
        Host.answer(true);
        // Write-off removes the D1 and D2 summaries and gives 6601/common back its 100.
        assertEquals("{6601/common=100, 6602/common=50}", TestRecords.summaries());
        // Ordered by id, there are two logs: the run's log in mode 1 and a new log in mode 2, both
        // with write-off status 4.
        assertEquals("[1:4, 2:4]", QueryServiceHelper.query("pa_executionlog", "execution_mode,entryentity.entry_writeoffstatus",
                new QFilter("org_field", "=", 11L).toArray(), "id").stream()
                .map(r -> r.get("execution_mode") + ":" + r.get("entryentity.entry_writeoffstatus")).collect(Collectors.toList()).toString());
        // A second write-off of the same run and a write-off on log 202 must each end in a tip.
        v.op("refresh");
        v.op("writeoff");
        Host.open("pa_executionlog", 202L, null).op("writeoff");
        Host.answer(true);

        assertEquals(Arrays.asList("success: 提交成功，可在执行日志列表查询执行情况。", "tip: 当前行数据已冲销，无需重复处理。",
                "tip: 当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。"), lines("success:", "tip:"));
    }

    @Test
    void theAdjustmentNumberOpensItsBillReadOnly() {
        TestRecords.load("{'pa_executionlog':[{'id':203,'execution_mode':'3','adjustentry':[{'adjustid':141}]}],'pa_dataadjust':[{'id':141,'billno':'ADJ1'}]}");
        Host.reset();
        // Clicking the adjustment number in row 0 opens bill 141, which becomes the current form.
        Host.open("pa_executionlog", 203L, null).link("adjustentry", "adjustnumber", 0);

        assertTrue(Host.out().contains("open pa_dataadjust 141"));
        assertEquals("VIEW ADJ1", ((BillShowParameter) Host.current().getFormShowParameter()).getStatus() + " " + Host.current().getModel().getValue("billno"));
    }

    private static List<String> lines(String... prefixes) {
        return Host.out().stream().filter(l -> Arrays.stream(prefixes).anyMatch(l::startsWith)).collect(Collectors.toList());
    }
}
