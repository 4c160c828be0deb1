/*
 * Runs the three schedule tasks through Host.runTask against the model tables that TestRecords
 * registers once. Each test loads the shared model (plus the share rule for rule execution) and
 * its own extra records, then resets output. After the run it checks Host output,
 * TestRecords.summaries() and stored field values.
 */
package kd.fi.pa.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

/** The three scheduled tasks on model 71 of TestRecords; model 73 is an old-version model (no dimension fields). */
class ScheduleTaskTest {

    /**
     * Adds orgs 12 and 13, old model 73, and the period-status row for model 71, org 12 and period
     * 31 that closes org 12's period.
     */
    private static final String OLD_MODEL_AND_CLOSED_ORG = "'bos_org':[{'id':12},{'id':13}],'pa_analysismodel':[{'id':73,'tablenumber':'t1'}],"
            + "'pa_periodstatus':[{'model':71,'org':12,'period':31,'periodstatus':'1'}],";
    /** Schedule parameter 3000000001 (operation %s, org 11) with its rows: old model 73; org 12, whose period is closed; another operation. */
    private static final String PARAMS = "'pa_syncdataparam':[{'id':3000000001,'number':'P1','name':'p1','operation':'%1$s','enable':'1','system':1,"
            + "'model':71,'org':[11],'timetype':'2','businessrule':121},{'id':3000000002,'masterid':3000000001,'operation':'%1$s','enable':'1','model':73},"
            + "{'id':3000000003,'masterid':3000000001,'operation':'%1$s','enable':'1','system':1,'model':71,'org':[12],'timetype':'2','businessrule':121},"
            + "{'id':3000000004,'masterid':3000000001,'operation':'0','enable':'1','model':71}]}";

    @BeforeAll
    static void registerTables() {
        TestRecords.registerModelTables();
    }

    @Test
    void adjustTaskAppliesEachOpenGroupAndSkipsOldModelsClosedPeriodsAndFailingGroups() {
        // Filled in order with id, billstatus, adjuststatus, model, createorg, account and amount.
        String bill = "{'id':%d,'billstatus':'%s','adjuststatus':'%s','analysissystem':1,'analysismodel':%d,'createorg':%d,'periodbasetype':'bd_period',"
                + "'period':31,'entryentity':[{'account':'%s','dept':'common','amount':'%s'}]},";
        // Bills 141 (+10 on 6601) and 142 (adjuststatus 0, +5 on 6602) should be applied. Bill 143
        // is on model 73, 144 on org 12, 145 has amount 'x', and 146 has billstatus B.
        TestRecords.load("{" + TestRecords.MODEL + "}", "{" + OLD_MODEL_AND_CLOSED_ORG + "'pa_dataadjust':[" + String.format(bill, 141, "E", "1", 71, 11, "6601", "10")
                + String.format(bill, 142, "E", "0", 71, 11, "6602", "5") + String.format(bill, 143, "E", "1", 73, 11, "6601", "1")
                + String.format(bill, 144, "E", "1", 71, 12, "6601", "1") + String.format(bill, 145, "E", "1", 71, 13, "6601", "x")
                + String.format(bill, 146, "B", "1", 71, 11, "6601", "1") + "]}");
        Host.reset();
        Host.runTask(PAAdjustScheduleTask.class.getName(), Collections.emptyMap());

        assertEquals("[task PAAdjustScheduleTask: done]", Host.out().toString());
        // Untouched totals are 100 and 50 (see the no-rows test), so 110 = 100+10 and 55 = 50+5
        // show that only 141 and 142 were applied. Those two move to adjuststatus 2 while the rest
        // keep 1, and bill 145 failing does not stop the task.
        assertEquals("{6601/common=110, 6602/common=55}", TestRecords.summaries());
        assertEquals("[2, 2, 1, 1, 1, 1]", column("pa_dataadjust", "adjuststatus"));
    }

    @Test
    void ruleExecuteTaskRunsTheParametersOfTheCurrentPeriodAndDisablesOldModels() {
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{" + OLD_MODEL_AND_CLOSED_ORG + String.format(PARAMS, "1"));
        Host.reset();
        Host.runTask(PARuleExecuteScheduleTask.class.getName(), param());

        // The share rule split 6601/common's 100 into D1 30.00 and D2 70.00, leaving 0 there; 6602
        // is untouched.
        assertEquals("{6601/D1=30.00, 6601/D2=70.00, 6601/common=0, 6602/common=50}", TestRecords.summaries());
        // Only the old-model row 3000000002 is disabled. Only org 11 gets a log row, so the org 12
        // row was not run.
        assertEquals("[1, 0, 1, 1]", column("pa_syncdataparam", "enable"));
        assertEquals("[11]", column("pa_executionlog", "org_field"));
        assertEquals("[2]", column("pa_executionlog", "execution_type"));
    }

    @Test
    void ruleExecuteTaskWithoutAPeriodOfTodayLoadsNoRowsAndTheLogKeepsTheTip() {
        // Only the master row exists here, with periodoffset '1', and the totals stay at their
        // loaded values.
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'pa_syncdataparam':[{'id':3000000001,'operation':'1','enable':'1',"
                + "'system':1,'model':71,'org':[11],'timetype':'2','periodoffset':'1','businessrule':121}]}");
        Host.reset();
        Host.runTask(PARuleExecuteScheduleTask.class.getName(), param());

        assertEquals("{6601/common=100, 6602/common=50}", TestRecords.summaries());
        assertEquals("[没有满足发送方条件的数据。]", column("pa_executionlog", "entryentity.entry_message"));
    }

    @Test
    void fetchTaskHandsTheNewModelsParametersToTheFetchService() {
        TestRecords.load("{" + TestRecords.MODEL + "}", "{" + OLD_MODEL_AND_CLOSED_ORG + String.format(PARAMS, "2"));
        Host.reset();
        Host.runTask(PAFetchDataScheduleTask.class.getName(), param());

        // The fetch service gets the model 71 rows with operation '2', keyed by id, and org 12's
        // row 3000000003 is included. Row 3000000002 is disabled, and row 3000000004 (operation
        // '0') is left out.
        assertTrue(Host.out().contains("invoke macc/faf/FAFFetchDataScheduleService.createManageDataTask "
                + "[{3000000001=P1 p1 #3000000001, 3000000003=#3000000003}]"), Host.out().toString());
        assertEquals("[1, 0, 1, 1]", column("pa_syncdataparam", "enable"));
    }

    private static Map<String, Object> param() {
        // Names master parameter 3000000001 as a JSON string of entity number and id.
        return Collections.singletonMap("syncdataparam", "{\"number\":\"pa_syncdataparam\",\"id\":3000000001}");
    }

    private static String column(String entity, String field) {
        // Reads the field from every record with no filter and "id" passed as the order, so the
        // values line up with record ids.
        return QueryServiceHelper.query(entity, field, null, "id").stream().map(r -> r.getString(field)).collect(Collectors.toList()).toString();
    }
}
