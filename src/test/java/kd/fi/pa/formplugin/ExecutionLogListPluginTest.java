/*
 * Opens the execution log list with caller parameters and checks that they become filters. It also
 * checks that the start period column is filled from assistant data when the model's period
 * dimension takes its values from there.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.fi.pa.TestRecords;

class ExecutionLogListPluginTest {

    @Test
    void filtersComeFromTheCallerAndAnAssistantDataPeriodIsLoadedIntoTheRows() {
        // Dimension 35 takes its values from assistant group 72. It is the period dimension of
        // model 23 only, so only log 402 can show a period.
        TestRecords.load("{'pa_anasystemsetting':[{'id':12,'name':'S2','enable':'1'}],"
                + "'bos_assistantdata_detail':[{'id':81,'name':'A1','group':71},{'id':83,'number':'H1','name':'H1','group':72}],"
                + "'pa_dimension':[{'id':35,'dimensiontype':'2','assistantsource':72}],"
                + "'pa_analysismodel':[{'id':23,'name':'M3','analysis_system':12,'dimension_entry':[{'dimension':35,'necessity_dim':'1'}]},"
                + "{'id':24,'name':'M4','analysis_system':12,'dimension_entry':[{'dimension':35,'necessity_dim':'0'}]}],"
                + "'pa_executionlog':[{'id':401,'analysis_system':12,'analysis_model':24},{'id':402,'analysis_system':12,'analysis_model':23,'startperiod':83}]}");
        Host.reset();
        Map<String, Object> params = new HashMap<>();
        params.put("analysis_system", 12L);
        ListView list = (ListView) Host.open("pa_executionlog_list", null, params);
        // the first row's model has no period dimension: its period stays empty and the next row still gets its own
        assertEquals(null, list.getRows().get(0).getDynamicObject("startperiod"));
        assertEquals("H1", list.getRows().get(1).getDynamicObject("startperiod").getString("number"));
        list.close();
        params.put("analysis_model", 23L);
        params.put("startperiod", 83L);
        list = (ListView) Host.open("pa_executionlog_list", null, params);
        // Only H1 of group 72 is offered, not A1 of group 71, and the caller's 83 is the default.
        assertTrue(Host.out().contains("filter startperiod.name: default 83, items [83 H1]"), Host.out().toString());
        assertEquals("H1", list.getRows().get(0).getDynamicObject("startperiod").getString("number"));
        // With the system filter set to no value, the model F7 is refused with a tip asking for an
        // analysis system. The tip is checked as the second-to-last output line because one more
        // line follows it.
        list.filter("analysis_system.id");
        list.f7("analysis_model.id", -1);
        assertEquals("tip: 请选择分析体系。", Host.out().get(Host.out().size() - 2));
    }
}
