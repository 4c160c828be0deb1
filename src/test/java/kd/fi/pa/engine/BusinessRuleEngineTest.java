package kd.fi.pa.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.TestRecords;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.ExecutionLogUtil;

/** The engine's rules on a model with org, period, account and dept dimensions and one measure. */
class BusinessRuleEngineTest {

    @BeforeAll
    static void registerTables() {
        TestRecords.registerModelTables();
        TestRecords.register("{'number':'pa_t1map','fields':{'fromacct':'text','toacct':'text'}}");
    }

    @Test
    void shareByFixedRatioMovesTheAmountsAndTheSenderNetsOut() {
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}");
        TaskExecuteEngineService engine = EngineServiceFactory.getTaskExecuteEngineService();
        String taskKey = engine.work(execute(121L));

        assertEquals("{6601/D1=30.00, 6601/D2=70.00, 6601/common=0, 6602/common=50}", TestRecords.summaries());
        assertEquals("[1, 1]", Arrays.toString(engine.getTaskStatus(taskKey).getTaskStatisticsPoints()));
        assertEquals("[1, 1, 0, 0]", Arrays.toString(engine.getTaskStatus(taskKey).getTaskProcRecStatistics()));
    }

    @Test
    void derivationByMappingTableMovesTheAmountsToTheDerivedSummaryAndAScriptRuleFails() {
        TestRecords.load("{" + TestRecords.MODEL + "'pa_t1map':[{'fromacct':'6602','toacct':'6699'}],"
                + "'pa_businessrule':[{'id':122,'status':'C','enable':'1','derivationrule':111},{'id':123,'status':'C','enable':'1','derivationrule':112}],"
                + "'pa_businessplan':[{'id':131,'pa_businessplan_rule':[{'rulenumber':122},{'rulenumber':123}]}],"
                + "'pa_derivationrule':[{'id':111,'derivationmode':'A','mappingmaptype':'pa_t1map',"
                + "'sendentryentity':[{'senddimension':63,'combofield':'B','dimensiontext_tag':'6601'}],"
                + "'mt_source_entryentity':[{'mt_source':63,'mt_m_sourcefield_number':'fromacct'}],"
                + "'mt_target_entryentity':[{'mt_target':63,'mt_m_targetfield_number':'toacct'}]},"
                + "{'id':112,'name':'script','derivationmode':'C'}]}");
        Map<String, Object> param = param();
        param.put("businessPlanId", 131L);
        String taskKey = EngineServiceFactory.getTaskExecuteEngineService().work(PAExecutorHelper.processRuleExecute(param));

        assertEquals("{6601/common=100, 6602/common=0, 6699/common=50}", TestRecords.summaries());
        assertEquals("[2, 1, 0, 1]", Arrays.toString(EngineServiceFactory.getTaskExecuteEngineService().getTaskStatus(taskKey)
                .getTaskProcRecStatistics()));
        DynamicObject failed = QueryServiceHelper.queryOne("pa_executionlog", "entryentity.entry_message",
                new QFilter("entryentity.entry_executionstatus", "=", "3").toArray());
        assertEquals("派生规则“script”为自定义脚本派生，规则执行不运行脚本。", failed.getString("entryentity.entry_message"));
    }

    @Test
    void writeOffRestoresTheSummariesAndMarksTheRunWrittenOff() {
        TestRecords.load("{" + TestRecords.MODEL + TestRecords.SHARE_RULE + "}");
        EngineServiceFactory.getTaskExecuteEngineService().work(execute(121L));
        ExecutionLogDTO writeOff = new ExecutionLogDTO();
        writeOff.setAnalysisModel(71L);
        writeOff.setOrgField(11L);
        writeOff.setStartPeriod(31L);
        writeOff.setExecutionMode(ExecutionModeEnum.writeOff);
        writeOff.setEditLogId(QueryServiceHelper.queryOne("pa_executionlog", "id", null).getLong("id"));
        writeOff.setCurrentRowBusinessRuleId(121L);
        EngineServiceFactory.getTaskExecuteEngineService().work(writeOff);

        assertEquals("{6601/common=100, 6602/common=50}", TestRecords.summaries());
        assertEquals("[1:4, 2:4]", QueryServiceHelper.query("pa_executionlog", "execution_mode,entryentity.entry_writeoffstatus", null, "id")
                .stream().map(r -> r.get("execution_mode") + ":" + r.get("entryentity.entry_writeoffstatus")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void anAdjustmentIsAppliedOnce() {
        TestRecords.load("{" + TestRecords.MODEL + "'pa_dataadjust':[{'id':141,'billno':'ADJ1','billstatus':'E','adjuststatus':'1','analysismodel':71,"
                + "'createorg':11,'periodbasetype':'bd_period','period':31,'entryentity':[{'account':'6601','dept':'common','amount':10}]}]}");
        DynamicObject bill = QueryServiceHelper.queryOne("pa_dataadjust", "id,analysissystem,analysismodel,createorg,periodbasetype,period", null);
        for (int i = 0; i < 2; i++) {
            EngineServiceFactory.getExecuteEngineService().work(
                    ExecutionLogUtil.buildLogDTOByPlainObject(bill, "1", Collections.singletonList(141L), ExecutionModeEnum.adjust));
        }

        assertEquals("{6601/common=110, 6602/common=50}", TestRecords.summaries());
        assertEquals("2", QueryServiceHelper.queryOne("pa_dataadjust", "adjuststatus", null).getString("adjuststatus"));
    }

    private static List<ExecutionLogDTO> execute(Long ruleId) {
        Map<String, Object> param = param();
        param.put("businessRuleId", ruleId);
        return PAExecutorHelper.processRuleExecute(param);
    }

    private static Map<String, Object> param() {
        Map<String, Object> param = new HashMap<>();
        param.put("orgIds", Collections.singleton(11L));
        param.put("modelId", 71L);
        param.put("startPeriodId", 31L);
        return param;
    }
}
