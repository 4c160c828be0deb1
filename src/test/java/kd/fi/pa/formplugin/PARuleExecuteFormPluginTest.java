/*
 * Tests the rule-execute form. Each test loads TestRecords.MODEL and SHARE_RULE plus its own
 * records, opens the form, and clicks and answers prompts through Host. It then checks Host.out()
 * lines, model values, panel visibility and the amounts that TestRecords.summaries() reports,
 * which start at 6601/common 100 and 6602/common 50 and stay there when a run is refused. The open
 * helper presets system 1, model 71 and org 11 with an optional plan or rule; ids and lines turn
 * picker rows and log lines into comparable values.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

/** The rule-execute form pa_businessexecute on model 71 of TestRecords. */
class PARuleExecuteFormPluginTest {

    /**
     * An open JSON fragment: each use appends an id, a name and its rule link and closes the
     * brace, giving an audited ('C'), enabled rule of system 1 and model 71.
     */
    private static final String RULE = "{'status':'C','enable':'1','analysissystem':1,'analysismodel':71,";

    @BeforeAll
    static void registerTables() {
        // Runs once, before any test loads records into those tables.
        TestRecords.registerModelTables();
    }

    @Test
    void executingAPlanMovesTheAmountsTheProgressEndsWithTheCountsAndTheLogListOpens() {
        // Plan 131 runs three rules: 121 from the shared records, 122 with share rule 102 and 123
        // with derivation rule 112; the expected counts for the single org are two successes and
        // one failure.
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'pa_businessrule':["
                + RULE + "'id':122,'name':'none','sharerule':102}," + RULE + "'id':123,'name':'script','derivationrule':112}],"
                + "'pa_sharerulenew':[{'id':102,'receiverule':'C','sendentryentity':[{'senddimension':63,'combofield':'A','dimensiontext_tag':'6699'}],"
                + "'savesubflexdata':[{'subvalue_tag':'{\"dept_0\":\"D1\",\"sharerate_1\":100}'}]}],"
                + "'pa_derivationrule':[{'id':112,'name':'script','derivationmode':'C'}],'pa_businessplan':[{'id':131,'name':'plan','enable':'1',"
                + "'analysissystem':1,'analysismodel':71,'pa_businessplan_rule':[{'rulenumber':121},{'rulenumber':122},{'rulenumber':123}]}]}");
        FormView v = open(131L, null);
        v.set("startperiod", 31L, -1);
        v.click("apportionment_execute");
        v.progress();

        assertTrue(Host.out().containsAll(Arrays.asList("success: 执行开始。", "progress progressbarap: 100%")));
        assertEquals("执行完成：总共1个组织, 执行成功：2个, 失败：1个。", v.getModel().getValue("executioninfo"));
        assertEquals("执行成功但有提示的规则：1个，请查看日志信息。", v.getModel().getValue("tipsinfo"));
        // The 100 on 6601/common is split 30.00 to D1 and 70.00 to D2, leaving 0 there, while 6602
        // keeps its 50.
        assertEquals("{6601/D1=30.00, 6601/D2=70.00, 6601/common=0, 6602/common=50}", TestRecords.summaries());
        assertFalse(v.isVisible("rightfp"));
        // The result panel keeps rightfp hidden until close; closing shows it again, hides
        // detailfp and clears executioninfo.
        v.click("close");
        assertTrue(v.isVisible("rightfp"));
        assertFalse(v.isVisible("detailfp"));
        assertEquals("", v.getModel().getValue("executioninfo"));
        v.click("viewlog");
        // The log list opens filtered by the form's current system, model, org and start period.
        assertTrue(Host.out().contains("open bos_list of pa_executionlog {analysis_model=71, analysis_system=1, org_field=11, startperiod=31}"));
    }

    @Test
    void eachMissingOrUnusableInputIsRefusedWithItsTip() {
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'bos_org':[{'id':12}],'pa_businessrule':["
                + "{'id':124,'status':'A','enable':'1'}," + RULE + "'id':125,'name':'r125','useorg':12}],"
                + "'pa_periodstatus':[{'model':71,'org':11,'period':31,'periodstatus':'1'}]}");
        Host.reset();
        FormView v = Host.open("pa_businessexecute", null, null);
        // Each click comes before the next input is set, so each refusal names the first input
        // still missing or, for rule 124 (status 'A') and rule 125 (useorg 12), unusable. The
        // empty last element makes an eighth click with everything set, which meets the closed
        // period in pa_periodstatus; org_field takes an array because it holds several orgs.
        Object[][] inputs = {{"analysis_system", 1L}, {"analysis_model", 71L}, {"org_field", new Object[] {11L}},
            {"business_rule", 124L}, {"business_rule", 125L}, {"business_rule", 121L}, {"startperiod", 31L}, {}};
        for (Object[] input : inputs) {
            v.click("apportionment_execute");
            if (input.length > 0) {
                v.set((String) input[0], input[1], -1);
            }
        }

        assertEquals(Arrays.asList("tip: 请填写分析体系。", "tip: 请填写分析模型。", "tip: 请填写组织。", "tip: 规则组和业务规则至少需要填写一个。",
                "tip: 业务规则被更改已不是审核状态，请重新选择。", "message: 以下业务规则在{组织：org}下不可用，请重新选择：{r125}", "tip: 请填写期间。",
                "tip: 当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。"), lines("tip:", "message:"));
        // Nothing ran, so the amounts stay at their loaded 100 and 50.
        assertEquals("{6601/common=100, 6602/common=50}", TestRecords.summaries());
    }

    @Test
    void auditedAdjustmentsAreAppliedOnceAndPendingBillsAskBeforeTheRun() {
        // Bill template whose %s takes the status: bill 141 is 'E' and adds 10 to 6601/common, and
        // bill 142 is 'B', the unaudited one the confirm asks about.
        String bill = "'billstatus':'%s','adjuststatus':'1','analysissystem':1,'analysismodel':71,'createorg':11,'periodbasetype':'bd_period','period':31";
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'pa_dataadjust':[{'id':141,"
                + String.format(bill, "E") + ",'entryentity':[{'account':'6601','dept':'common','amount':10}]},{'id':142," + String.format(bill, "B") + "}]}");
        FormView v = open(null, 121L);
        v.set("startperiod", 31L, -1);
        v.click("apportionment_execute");
        // Declining stops the run, yet the audited bill's 10 is already in, giving 110.
        Host.answer(false);
        assertEquals("{6601/common=110, 6602/common=50}", TestRecords.summaries());
        v.click("apportionment_execute");
        // The second run does not add the 10 again: 110 is split 33 and 77, the same 30/70 ratio
        // as without bills.
        Host.answer(true);

        // Index 0 is the first, declined confirm, which logs no success line; subList(1, 3) takes
        // the second confirm and the success that follows it.
        assertEquals(Arrays.asList("confirm [pa_dataadjust]: 存在未审核的调整单，是否继续执行？", "success: 执行开始。"), lines("confirm", "success:").subList(1, 3));
        assertEquals("{6601/D1=33.00, 6601/D2=77.00, 6601/common=0, 6602/common=50}", TestRecords.summaries());
    }

    @Test
    void theF7sOfferOnlyWhatTheFormAllows() {
        // System 2 is disabled, model 72 has no tablenumber and 73 is disabled, so only 71 is
        // expected. Period 32 has another periodtype, and rule 125 and plan 132 belong to orgs 12
        // and 13.
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'pa_anasystemsetting':[{'id':2,'enable':'0'}],'bos_org':[{'id':12},{'id':13}],"
                + "'pa_analysismodel':[{'id':72,'enable':'1','analysis_system':1},{'id':73,'enable':'0','analysis_system':1,'tablenumber':'t1'}],"
                + "'bd_period':[{'id':32,'periodtype':42}],'pa_businessrule':[" + RULE + "'id':125,'useorg':12}],"
                + "'pa_businessplan':[{'id':131,'enable':'1','analysissystem':1,'analysismodel':71,'useorg':11},"
                + "{'id':132,'enable':'1','analysissystem':1,'analysismodel':71,'useorg':13}]}");
        Host.reset();
        FormView v = Host.open("pa_businessexecute", null, null);
        // Pickers opened before their parent field is set come back empty and log the three tips
        // checked at the end: model before system, period before model, rule before org.
        assertEquals("[]", ids(v.f7("analysis_model", -1)));
        assertEquals("[1]", ids(v.f7("analysis_system", -1)));
        v.set("analysis_system", 1L, -1);
        assertEquals("[71]", ids(v.f7("analysis_model", -1)));
        assertEquals("[]", ids(v.f7("startperiod", -1)));
        v.set("analysis_model", 71L, -1);
        assertEquals("[31]", ids(v.f7("startperiod", -1)));
        assertEquals("[11, 12, 13]", ids(v.f7("org_field", -1)));
        assertEquals("[]", ids(v.f7("business_rule", -1)));
        v.set("org_field", new Object[] {11L}, -1);
        assertEquals("[121]", ids(v.f7("business_rule", -1)));
        assertEquals("[131]", ids(v.f7("business_plan", -1)));
        // org 12 may use no plan: a plan only org 13 may use is not offered
        v.set("org_field", new Object[] {11L, 12L, 13L}, -1);
        assertEquals("[]", ids(v.f7("business_plan", -1)));

        assertEquals(Arrays.asList("tip: 请填写分析体系。", "tip: 请填写分析模型。", "tip: 请填写组织。"), lines("tip:"));
    }

    @Test
    void changingTheSystemModelPlanOrRuleResetsWhatDependsOnIt() {
        // Model 72 has table t2 and needs a dimensiontype '5' dimension; model 73 has no
        // tablenumber.
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}", "{'pa_anasystemsetting':[{'id':2,'enable':'1'}],"
                + "'pa_dimension':[{'id':65,'dimensiontype':'5'}],'pa_analysismodel':[{'id':72,'enable':'1','analysis_system':1,'tablenumber':'t2',"
                + "'dimension_entry':[{'dimension':65,'necessity_dim':'1','field_name':'bizdate'}]},{'id':73,'enable':'1','analysis_system':1}],"
                + "'pa_businessplan':[{'id':131,'enable':'1'}]}");
        FormView v = open(null, 121L);
        // Plan and rule exclude each other: setting one clears the other.
        v.set("business_plan", 131L, -1);
        assertNull(v.getModel().getValue("business_rule"));
        v.set("business_rule", 121L, -1);
        assertNull(v.getModel().getValue("business_plan"));
        v.set("analysis_model", 73L, -1);
        assertTrue(Host.out().contains("tip: 模型没有创建数据表，请重新选择。"));
        v.set("analysis_model", 72L, -1);
        assertTrue(v.isVisible("daterange") && !v.isVisible("startperiod"));
        v.set("analysis_model", 71L, -1);
        assertTrue(!v.isVisible("daterange") && v.isVisible("startperiod"));
        v.set("startperiod", 31L, -1);
        v.set("business_rule", 121L, -1);
        // Changing the system is expected to clear everything chosen under it.
        v.set("analysis_system", 2L, -1);

        for (String key : new String[] {"analysis_model", "startperiod", "business_rule", "business_plan"}) {
            assertNull(v.getModel().getValue(key), key);
        }
    }

    private static FormView open(Long planId, Long ruleId) {
        // Resetting Host first means Host.out() and lines hold only this test's output.
        Host.reset();
        Map<String, Object> params = new HashMap<>();
        params.put("analysis_system", 1L);
        params.put("analysis_model", 71L);
        params.put("org_field", 11L);
        params.put("business_plan", planId);
        params.put("business_rule", ruleId);
        return Host.open("pa_businessexecute", null, params);
    }

    private static String ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).toString();
    }

    /**
     * Keeps log lines that start with any prefix, in logged order, which the ordered assertions
     * rely on.
     */
    private static List<String> lines(String... prefixes) {
        return Host.out().stream().filter(l -> Arrays.stream(prefixes).anyMatch(l::startsWith)).collect(Collectors.toList());
    }
}
