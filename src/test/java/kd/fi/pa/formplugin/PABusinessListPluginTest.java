/*
 * Opens the business rule list and checks how the system and model filters pick rows, and what a
 * new rule inherits from them.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.fi.pa.TestRecords;

class PABusinessListPluginTest {

    @Test
    void searchOnAnotherSystemKeepsItsDefaultModelAndANewRuleGetsTheFilters() {
        TestRecords.load("{'pa_anasystemsetting':[{'id':11,'number':'S1','enable':'1'},{'id':12,'number':'S2','enable':'1'}],"
                + "'pa_analysismodel':[{'id':21,'number':'M1','name':'M1','enable':'1','analysis_system':11,'dimension_entry':[{'necessity_dim':'1'}]},"
                + "{'id':22,'number':'M2','name':'M2','enable':'1','analysis_system':11},"
                + "{'id':23,'number':'M3','name':'M3','enable':'1','analysis_system':12,'dimension_entry':[{'necessity_dim':'1'}]}],"
                + "'pa_businessrule':[{'id':101,'number':'R1','analysissystem':11,'analysismodel':21},"
                + "{'id':102,'number':'R2','analysissystem':12,'analysismodel':21},{'id':103,'number':'R3','analysissystem':12,'analysismodel':23}]}");
        Host.reset();
        ListView list = (ListView) Host.open("pa_businessrule_list", null, Collections.singletonMap("useorgId", "41"));
        // Rows start with R1 of system 11. Model 22 of that system has no dimension entry and is
        // not offered, which leaves M1 as the only item and the default.
        assertTrue(Host.out().contains("filter analysismodel.name: default 21, items [21 M1]"), Host.out().toString());
        assertEquals("R1", list.getRows().get(0).getString("number"));
        list.filter("analysissystem.id", 12);
        list.search();
        // R2 belongs to system 12 but points at model 21 of system 11, so only R3 under model 23
        // remains.
        assertEquals(Collections.singletonList("R3"), list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        list.op("new");
        // The new rule form gets the current system, its model 23 and the org passed in as
        // useorgId.
        assertEquals("open pa_businessrule {customParamAnaModelId=23, customParamAnaSysId=12, customParamOrgId=41, useorgId=41}",
                Host.out().get(Host.out().size() - 1));
    }
}
