/*
 * Runs a batch of execution orders in the calling thread under a random task key and keeps a
 * status object per key for later polling. Each order is either executed, running its business
 * rules one by one against a ModelDataTable and logging each run, or written off, removing the
 * details of a chosen run and of the runs after it. A failing order is recorded on the status as
 * an error and the loop goes on to the next order; a failing rule is rolled back and recorded
 * while the later rules still run.
 */
package kd.fi.pa.engine.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.BusinessRuleExecutor;
import kd.fi.pa.engine.ModelDataTable;
import kd.fi.pa.engine.task.status.DataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 任务执行引擎：在当前线程依次执行各执行单（每个组织一张），返回时任务已结束，状态按任务标识保留。
 * <p>
 * 规则执行：执行单的业务id为业务规则，按顺序每条规则执行一次，写规则执行日志 pa_ruleexeclog（execution_logpk、
 * rule_pk 为业务规则id、detailtime 为本次明细的时间戳，逐次递增）和执行日志 pa_executionlog 的一行 entryentity；
 * 失败的规则撤销其写入，记失败及原因，后面的规则照常执行。
 * <p>
 * 冲销：所选规则执行及同一模型、组织、期间（日期类模型为期间为空的）此后（detailtime 不早于它）的每次未冲销的规则执行，
 * 删除其写入的明细并恢复汇总，其执行日志行标为已冲销 "4"；冲销本身记为一条执行方式为冲销的执行日志。
 */
public class TaskExecuteEngineServiceImpl implements TaskExecuteEngineService {

    private static final Log logger = LogFactory.getLog(TaskExecuteEngineServiceImpl.class);
    /**
     * Nothing in this class removes entries, so a task key stays queryable after its task has
     * ended.
     */
    private static final Map<String, DataSimpleWorkTaskStatisticStatus> TASKS = new ConcurrentHashMap<>();
    /**
     * Write-off status value that marks an execution log row whose run has been written off.
     */
    private static final String WRITTEN_OFF = "4";

    @Override
    public String work(List<ExecutionLogDTO> executionLogs) {
        String taskKey = UUID.randomUUID().toString();
        // The unit total is the number of orders, one per organisation.
        DataSimpleWorkTaskStatisticStatus status = new DataSimpleWorkTaskStatisticStatus(executionLogs.size());
        TASKS.put(taskKey, status);
        for (ExecutionLogDTO dto : executionLogs) {
            try {
                if (dto.getExecutionMode() == ExecutionModeEnum.writeOff) {
                    writeOff(dto, status);
                } else {
                    execute(dto, status);
                }
            } catch (RuntimeException e) {
                logger.error("[FI-PA]task " + taskKey + " failed", e);
                // Only the message is kept, and a later failing order overwrites it; the failed
                // order is still counted as a finished unit.
                status.error(e.getMessage());
            }
            status.unitDone();
        }
        // end runs before the key is returned, so a caller that receives the key always sees a
        // finished task.
        status.end();
        return taskKey;
    }

    @Override
    public String work(ExecutionLogDTO executionLog) {
        return work(Collections.singletonList(executionLog));
    }

    @Override
    public IDataSimpleWorkTaskStatisticStatus getTaskStatus(String taskKey) {
        // Null for an unknown key.
        return TASKS.get(taskKey);
    }

    private void execute(ExecutionLogDTO dto, DataSimpleWorkTaskStatisticStatus status) {
        ModelDataTable table = new ModelDataTable(dto.getAnalysisModel());
        // Executions pass the order's date range, so a date-type model sees only summaries inside
        // [start, end).
        table.load(dto.getOrgField(), dto.getStartPeriod(), dto.getRangeStartDate(), dto.getRangeEndDate());
        DynamicObject log = ExecuteEngineServiceImpl.newExecutionLog(dto);
        boolean failed = false;
        for (Long ruleId : dto.getBusinessIdList()) {
            // Each rule gets its own stamp, greater than every stamp handed out before, which
            // write-off later uses to find the runs that came after a chosen one.
            long stamp = ExecuteEngineServiceImpl.nextStamp(dto.getDetailTime());
            DynamicObject ruleLog = BusinessDataServiceHelper.newDynamicObject("pa_ruleexeclog");
            ruleLog.set("execution_logpk", log.getPkValue());
            ruleLog.set("rule_pk", ruleId);
            ruleLog.set("detailtime", stamp);
            // Saved before the rule runs so its id can tag the details; it stays saved even when
            // the rule fails.
            ExecuteEngineServiceImpl.save(ruleLog);
            DynamicObject entry = newEntry(log, ruleId);
            try {
                table.beginRun((Long) log.getPkValue(), (Long) ruleLog.getPkValue(), stamp);
                // The rule executor writes through the shared table; non-blank tips become the row
                // message and count as success with tips.
                String tips = new BusinessRuleExecutor(table).execute(BusinessDataServiceHelper.loadSingle(ruleId, "pa_businessrule"));
                // Committing per rule means each rule's writes are kept or discarded on their own.
                table.commit();
                entry.set("entry_message", tips);
                status.ruleDone(true, StringUtils.isNotBlank(tips));
            } catch (RuntimeException e) {
                logger.error("[FI-PA]rule " + ruleId + " failed", e);
                // rollback drops this rule's pending details, deletes the summaries it created and
                // reloads, so the next rule starts from saved data.
                table.rollback();
                entry.set("entry_executionstatus", PASyncLogStatusEnum.FAILURE.getCodeString());
                entry.set("entry_message", e.getMessage());
                failed = true;
                status.ruleDone(false, false);
            }
        }
        // The order is marked failed if any rule failed, while the writes of the rules that
        // succeeded stay committed.
        log.set("execution_status", (failed ? PASyncLogStatusEnum.FAILURE : PASyncLogStatusEnum.SUCCESS).getCodeString());
        ExecuteEngineServiceImpl.save(log);
    }

    private void writeOff(ExecutionLogDTO dto, DataSimpleWorkTaskStatisticStatus status) {
        // The chosen run is the rule execution log with the given execution log id and rule id;
        // its detail time is the cut-off for the write-off.
        DynamicObject chosen = QueryServiceHelper.queryOne("pa_ruleexeclog", "id,detailtime",
                new QFilter("execution_logpk", "=", dto.getEditLogId()).and("rule_pk", "=", dto.getCurrentRowBusinessRuleId()).toArray());
        if (chosen == null) {
            throw new KDBizException(ResManager.loadKDString("查不到规则执行日志。", "TaskExecuteEngineServiceImpl_0", "fi-pa-formplugin"));
        }
        Long periodId = dto.getStartPeriod();
        QFilter[] logFilter = {new QFilter("analysis_model", "=", dto.getAnalysisModel()), new QFilter("org_field", "=", dto.getOrgField()),
                new QFilter("execution_mode", "=", ExecutionModeEnum.execute.getCodeString()),
                periodId == null || periodId == 0L ? new QFilter("startperiod", "is null", null) : new QFilter("startperiod", "=", periodId)};
        List<Object> logIds = QueryServiceHelper.queryPrimaryKeys("pa_executionlog", logFilter, null, -1);
        Map<Object, Map<Long, Long>> runsByLog = new HashMap<>();
        for (DynamicObject run : QueryServiceHelper.query("pa_ruleexeclog", "id,execution_logpk,rule_pk", new QFilter[] {
                new QFilter("execution_logpk", "in", logIds), new QFilter("detailtime", ">=", chosen.getLong("detailtime"))})) {
            // Runs are grouped by execution log and keyed by rule id, so each row of that log is
            // matched through its rule.
            runsByLog.computeIfAbsent(run.get("execution_logpk"), k -> new HashMap<>()).put(run.getLong("rule_pk"), run.getLong("id"));
        }
        DynamicObject writeOffLog = ExecuteEngineServiceImpl.newExecutionLog(dto);
        List<Long> runIds = new ArrayList<>();
        for (Map.Entry<Object, Map<Long, Long>> runs : runsByLog.entrySet()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(runs.getKey(), "pa_executionlog");
            for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
                Long runId = runs.getValue().get(entry.getLong("rule_pk"));
                // Rows already at "4" are skipped, so writing off again does not subtract the same
                // details twice.
                if (runId != null && !WRITTEN_OFF.equals(entry.getString("entry_writeoffstatus"))) {
                    runIds.add(runId);
                    entry.set("entry_writeoffstatus", WRITTEN_OFF);
                    // The write-off log gets one row for each run it reverses.
                    newEntry(writeOffLog, entry.getLong("rule_pk")).set("entry_writeoffstatus", WRITTEN_OFF);
                }
            }
            ExecuteEngineServiceImpl.save(log);
        }
        if (!runIds.isEmpty()) {
            // A table without load is enough here, because deleteRuns selects details by rule
            // execution log id and loads each summary by its id.
            new ModelDataTable(dto.getAnalysisModel()).deleteRuns(runIds);
        }
        writeOffLog.set("execution_status", PASyncLogStatusEnum.SUCCESS.getCodeString());
        ExecuteEngineServiceImpl.save(writeOffLog);
        // The whole write-off counts as one successful rule in the statistics.
        status.ruleDone(true, false);
    }

    private static DynamicObject newEntry(DynamicObject log, Long ruleId) {
        // New rows start as success with write-off status "0"; the execute loop overwrites the
        // status and message when a rule fails.
        DynamicObject entry = log.getDynamicObjectCollection("entryentity").addNew();
        entry.set("rule_pk", ruleId);
        entry.set("entry_businessrule", ruleId);
        entry.set("entry_executionstatus", PASyncLogStatusEnum.SUCCESS.getCodeString());
        entry.set("entry_executiontime", new Date());
        entry.set("entry_writeoffstatus", "0");
        return entry;
    }
}
