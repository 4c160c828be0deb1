package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

class PARuleExecuteFormPluginTest {

    @BeforeAll
    static void registerTables() {
        TestRecords.registerModelTables();
    }

    @Test
    void probe2() {
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + ",'pa_periodstatus':[{'model':71,'org':11,'period':31,'periodstatus':'1'}]}", "{"
          + "'pa_dimension':[{'id':65,'number':'DATE','dimensiontype':'5'}],'pa_analysismodel':[{'id':72,'name':'datemodel','enable':'1','analysis_system':1,'tablenumber':'t2','dimension_entry':[{'dimension':65,'necessity_dim':'1','field_name':'bizdate'}]},{'id':73,'name':'notable','enable':'1','analysis_system':1}],"
          + "'pa_dataadjust':[{'id':141,'billno':'ADJ1','billstatus':'E','adjuststatus':'1','analysissystem':1,'analysismodel':71,"
                + "'createorg':11,'periodbasetype':'bd_period','period':31,'entryentity':[{'account':'6601','dept':'common','amount':10}]},{'id':142,'billno':'ADJ2','billstatus':'B','adjuststatus':'1','analysissystem':1,'analysismodel':71,"
                + "'createorg':11,'periodbasetype':'bd_period','period':31}]}");
        Host.reset();
        FormView v = Host.open("pa_businessexecute", null, null);
        v.click("apportionment_execute");
        v.set("analysis_system", 1L, -1);
        v.click("apportionment_execute");
        v.set("analysis_model", 73L, -1);System.out.println("M73L=" + v.getModel().getValue("analysis_model")+Host.lastError());
        v.set("analysis_model", 72L, -1);System.out.println("M72L=" + v.getModel().getValue("analysis_model")+Host.lastError());
        v.set("analysis_model", 71L, -1);
        System.out.println("M=" + v.getModel().getValue("analysis_model") + " S=" + v.getModel().getValue("analysis_system"));
        v.click("apportionment_execute");
        v.set("org_field", new Object[] {11L}, -1);
        v.click("apportionment_execute");
        v.set("business_rule", 121L, -1);
        v.click("apportionment_execute");
        v.set("startperiod", 31L, -1);
        v.click("apportionment_execute");
        Host.answer(true);
        Host.out().forEach(System.out::println);
        System.out.println(TestRecords.summaries());
    }

}
