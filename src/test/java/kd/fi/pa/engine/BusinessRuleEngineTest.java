/*
 * Runs business rules through the task engine on model 71 of TestRecords and checks the summaries
 * of pa_t1 afterwards. The data tables and the mapping table are registered once for the class.
 * Each test then loads its own records, since load empties the store first.
 */
package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.TestRecords;
import kd.fi.pa.engine.service.EngineServiceFactory;

/** The engine's rules on a model with org, period, account and dept dimensions and one measure. */
class BusinessRuleEngineTest {

    @BeforeAll
    static void registerTables() {
        TestRecords.registerModelTables();
        TestRecords.register("{'number':'pa_t1map','fields':{'fromacct':'text','toacct':'text'}}");
    }

    @Test
    void derivationByMappingTableMovesTheAmountsToTheDerivedSummaryAndAScriptRuleFails() {
        // Rule 122 derives through mapping table pa_t1map, which maps account 6602 to 6699. Rule
        // 123 is a script derivation, and plan 131 lists the two rules in that order.
        TestRecords.load("{" + TestRecords.MODEL + "'pa_t1map':[{'fromacct':'6602','toacct':'6699'}],"
                + "'pa_businessrule':[{'id':122,'status':'C','enable':'1','derivationrule':111},{'id':123,'status':'C','enable':'1','derivationrule':112}],"
                + "'pa_businessplan':[{'id':131,'pa_businessplan_rule':[{'rulenumber':122},{'rulenumber':123}]}],"
                + "'pa_derivationrule':[{'id':111,'derivationmode':'A','mappingmaptype':'pa_t1map',"
                + "'sendentryentity':[{'senddimension':63,'combofield':'B','dimensiontext_tag':'6601'}],"
                + "'mt_source_entryentity':[{'mt_source':63,'mt_m_sourcefield_number':'fromacct'}],"
                + "'mt_target_entryentity':[{'mt_target':63,'mt_m_targetfield_number':'toacct'}]},"
                + "{'id':112,'name':'script','derivationmode':'C'}]}");
        String taskKey = TestRecords.run("businessPlanId", 131L);

        // 6601 keeps its 100, while the 50 of 6602 moves to a new 6699 summary and leaves
        // 6602/common at 0.
        assertEquals("{6601/common=100, 6602/common=0, 6699/common=50}", TestRecords.summaries());
        assertEquals("[2, 1, 0, 1]", Arrays.toString(EngineServiceFactory.getTaskExecuteEngineService().getTaskStatus(taskKey)
                .getTaskProcRecStatistics()));
        // Only the script rule's entry is expected to carry status 3, so queryOne finds its
        // message.
        DynamicObject failed = QueryServiceHelper.queryOne("pa_executionlog", "entryentity.entry_message",
                new QFilter("entryentity.entry_executionstatus", "=", "3").toArray());
        assertEquals("派生规则“script”为自定义脚本派生，规则执行不运行脚本。", failed.getString("entryentity.entry_message"));
    }

    @Test
    void subjectShareWeighsOnlyTheSummariesOfTheAccountFilterThatTheLimitKeeps() {
        // The second text adds four summaries to pa_t1 beside 81 and 82 from MODEL. The share
        // sends from 6601/common and receives on the dept dimension.
        TestRecords.load("{" + TestRecords.MODEL + "'pa_businessrule':[{'id':121,'status':'C','enable':'1','sharerule':101}],"
                + "'pa_sharerulenew':[{'id':101,'receiverule':'B','measure':51,'limittype':'2','savesublimit':[{'subdataidlimit':'D4'}],"
                + "'accountfilter_tag':'{\"rows\":[{\"field\":\"account\",\"compare\":\"in\",\"value\":\"6601\"}]}',"
                + "'sendentryentity':[{'senddimension':64,'combofield':'A','dimensiontext_tag':'common'},{'senddimension':63,'combofield':'A','dimensiontext_tag':'6601'}],"
                + "'receiveentryentity':[{'receivedimension':64,'comboreceive':'A','receivedimensiontext_tag':'D1\\nD2\\nD3\\nD4'}]}]}",
                "{'pa_t1':[{'org':11,'period':31,'account':'6601','dept':'D1','amount':20},{'org':11,'period':31,'account':'6601','dept':'D2','amount':60},"
                + "{'org':11,'period':31,'account':'6602','dept':'D3','amount':40},{'org':11,'period':31,'account':'6601','dept':'D4','amount':80}]}");
        TestRecords.run("businessRuleId", 121L);

        // The 100 of 6601/common is split by the existing amounts of D1 and D2: 100 × 20/80 = 25
        // gives 45.00, and 100 × 60/80 = 75 gives 135.00. D3 on account 6602 and D4, the dept
        // named in savesublimit, get nothing and keep their loaded values.
        assertEquals("{6601/D1=45.00, 6601/D2=135.00, 6601/D4=80, 6601/common=0, 6602/D3=40, 6602/common=50}", TestRecords.summaries());
    }
}
