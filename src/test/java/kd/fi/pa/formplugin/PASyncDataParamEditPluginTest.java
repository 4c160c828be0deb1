/*
 * Drives the schedule-parameter form pa_syncdataparam through the Host stub. Each test loads
 * records with TestRecords, clears output with Host.reset and opens a new form. It then sets
 * fields and runs operations in a fixed order. Finally it checks the tip lines collected in
 * Host.out() and, for saves, the records left in DataStore.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

class PASyncDataParamEditPluginTest {

    @Test
    void aDateModelShowsTheDateFieldsAndSaveRefusesADuplicateOrAMissingRuleButNotTheRecordItself() {
        // Record 501 already holds org 41 (named O1) with operation '1' on model 22. A new
        // parameter with the same org and operation is what the duplicate check has to catch.
        TestRecords.load("{'pa_anasystemsetting':[{'id':11}],'bos_org':[{'id':41,'name':'O1'}],"
                + "'pa_dimension':[{'id':33,'dimensiontype':'5'}],"
                + "'pa_analysismodel':[{'id':22,'tablenumber':'m2','dimension_entry':[{'dimension':33,'necessity_dim':'1','field_name':'f'}]}],"
                + "'pa_businessrule':[{'id':102,'analysismodel':22}],"
                + "'pa_syncdataparam':[{'id':501,'number':'SP1','name':'P1','operation':'1','system':11,'model':22,'org':[41],'businessrule':102}]}");
        Host.reset();
        FormView form = Host.open("pa_syncdataparam", null, null);
        // Asking for the model list before any system is set produces the first expected tip.
        form.f7("model", -1);
        form.set("system", 11L, -1);
        form.set("operation", "1", -1);
        form.set("model", 22L, -1);
        form.set("daterange", "1", -1);
        assertTrue(form.isVisible("daterange") && form.isVisible("count"));
        assertFalse(form.isVisible("date") || form.isVisible("periodoffset"));
        form.set("org", new Object[] {41L}, -1);
        form.set("businessrule", 102L, -1);
        // The same org and operation as record 501, so this save is refused with the tip naming P1
        // (SP1).
        form.op("save");
        // With the rule cleared, the next save fails on the missing-rule tip instead of the
        // duplicate one.
        form.set("businessrule", null, -1);
        form.op("save");
        // Operation '2' no longer matches 501's operation '1', so both saves pass with no tip. The
        // second save raises no duplicate tip against the record the first one wrote, and the
        // store ends with 2 records: 501 and the new one.
        form.set("operation", "2", -1);
        form.op("save");
        form.op("save");
        assertEquals(Arrays.asList("tip: 请先录入“分析体系”。", "tip: O1已在调度任务参数“P1（SP1）”中。", "tip: 请选择要执行的规则组或业务规则。"),
                Host.out().stream().filter(l -> l.startsWith("tip")).collect(Collectors.toList()));
        assertEquals(2, DataStore.records("pa_syncdataparam").size());
    }

    @Test
    void aModelWithoutARequiredTimeDimensionGetsTheOtherTimeTypeAndNoPeriodList() {
        TestRecords.load("{'pa_anasystemsetting':[{'id':11}],'pa_dimension':[{'id':33,'dimensiontype':'5'}],"
                + "'pa_analysismodel':[{'id':23,'tablenumber':'m3','dimension_entry':[{'dimension':33,'necessity_dim':'0','field_name':'f'}]}]}");
        Host.reset();
        FormView form = Host.open("pa_syncdataparam", null, null);
        form.set("system", 11L, -1);
        form.set("model", 23L, -1);
        assertEquals("3", form.getModel().getValue("timetype"));
        assertTrue(form.f7("accountperiod", -1).isEmpty());
        // The last two output lines are the missing period/date-dimension tip and then the
        // cancelled period list.
        assertEquals(Arrays.asList("tip: 该模型不存在必要的（期间/日期）维度。", "f7 accountperiod: cancelled"), Host.out().subList(Host.out().size() - 2, Host.out().size()));
    }
}
