/*
 * Applies approved adjustment bills to an analysis model's data table in the calling thread. work
 * loads the summaries for the order's organisation and period, creates an execution log in the
 * running state, then turns each entry row of each eligible bill into an ADJUST detail through
 * ModelDataTable.addDetail, collecting the bills and one adjustentry row per bill. One commit
 * writes all details and summary amounts; any runtime failure rolls the table back, marks the log
 * failed and rethrows. The static helpers newExecutionLog, nextStamp and save are also used by the
 * task engine.
 */
package kd.fi.pa.engine.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.ModelDataTable;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.utils.DateUtil;

/**
 * 同步执行引擎：数据调整。
 * <p>
 * 执行单的业务id为调整单（pa_dataadjust）。已审核（billstatus "E"）且未调整（adjuststatus "0"、"1"）的调整单，
 * 其调整数据 entryentity 每行（键为模型的维度字段 field_name 和度量编码；组织取调整单的组织，期间取执行单的期间）
 * 记为一条调整明细，调整单改为已调整 "2"，不会再次调整。执行日志的 adjustentry 每行一张调整单。
 */
public class ExecuteEngineServiceImpl implements ExecuteEngineService {

    /**
     * Highest stamp handed out so far in this JVM, shared by every caller of nextStamp.
     */
    private static final AtomicLong LAST_STAMP = new AtomicLong();

    @Override
    public void work(ExecutionLogDTO executionLog) {
        ModelDataTable table = new ModelDataTable(executionLog.getAnalysisModel());
        // Both dates are null, so a date-type model loads with no date bounds, while a period-type
        // model is limited to the start period.
        table.load(executionLog.getOrgField(), executionLog.getStartPeriod(), null, null);
        DynamicObject log = newExecutionLog(executionLog);
        // Details written here get rule execution log id 0 and the order's detail time as their
        // stamp.
        table.beginRun((Long) log.getPkValue(), 0L, executionLog.getDetailTime());
        List<DynamicObject> bills = new ArrayList<>();
        try {
            for (Long billId : executionLog.getBusinessIdList()) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "pa_dataadjust");
                // A bill that is missing, not in status "E", or already adjusted "2" gets no
                // detail and no adjustentry row.
                if (bill == null || !"E".equals(bill.getString("billstatus")) || "2".equals(bill.getString("adjuststatus"))) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    Map<String, BigDecimal> amounts = new HashMap<>();
                    // Blank measure cells are left out of amounts, so addDetail stores zero for
                    // them and leaves their summary totals unchanged; a non-numeric cell makes the
                    // BigDecimal constructor throw, which rolls back the whole order.
                    table.getMeasures().stream().filter(m -> StringUtils.isNotBlank(row.get(m)))
                            .forEach(m -> amounts.put(m, new BigDecimal(row.get(m).toString())));
                    table.addDetail(table.dimsOf(row, bill.getLong("createorg_id")), amounts, DataStatusEnum.ADJUST, 0L);
                }
                // The new status is only held in memory here and is saved after the commit,
                // together with the other bills.
                bill.set("adjuststatus", "2");
                bills.add(bill);
                DynamicObject entry = log.getDynamicObjectCollection("adjustentry").addNew();
                entry.set("adjustid", bill.getPkValue());
                entry.set("adjustnumber", bill.getString("billno"));
                entry.set("writeoffstatus", "2");
            }
            // Details and summary amounts for all bills go out in one commit, so a failure in any
            // bill discards the pending details of every bill in this order.
            table.commit();
        } catch (RuntimeException e) {
            table.rollback();
            log.set("execution_status", PASyncLogStatusEnum.FAILURE.getCodeString());
            save(log);
            throw e;
        }
        // Reached only after a successful commit; the saved status "2" makes later orders skip
        // these bills.
        BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("pa_dataadjust"), bills.toArray(new DynamicObject[0]));
        log.set("execution_status", PASyncLogStatusEnum.SUCCESS.getCodeString());
        save(log);
    }

    /** 按执行单新建并保存执行日志（状态执行中） */
    static DynamicObject newExecutionLog(ExecutionLogDTO dto) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
        log.set("analysis_system", dto.getAnalysisSystem());
        log.set("analysis_model", dto.getAnalysisModel());
        log.set("org_field", dto.getOrgField());
        log.set("itemclasstypefield", dto.getItemClassTypeField());
        log.set("startperiod", dto.getStartPeriod());
        log.set("range_startdate", dto.getRangeStartDate());
        // The stored range end is the order's end date moved by DateUtil.getNextDay with an offset
        // of -1; a null end stays null.
        log.set("range_enddate", dto.getRangeEndDate() == null ? null : DateUtil.getNextDay(dto.getRangeEndDate(), -1));
        log.set("execution_mode", dto.getExecutionMode().getCodeString());
        // "1" is the running status; callers overwrite it with success or failure when they
        // finish.
        log.set("execution_status", "1");
        log.set("execution_type", dto.getExecutionType());
        log.set("execution_time", dto.getExecutionTime() == null ? new Date() : dto.getExecutionTime());
        log.set("detail_time", dto.getDetailTime());
        // Saved at once so the log has a primary key that details and rule execution logs can
        // reference.
        save(log);
        return log;
    }

    /** 新的规则执行时间戳：大于此前的每一个，且不小于执行单的明细时间 */
    static long nextStamp(Long detailTime) {
        // Example: with a last stamp of 1000, a detail time of 500 and a clock of 900, the floor
        // is 900 and the result is 1001; with a last stamp of 800 the result is 900. A null detail
        // time counts as 0.
        long floor = Math.max(detailTime == null ? 0L : detailTime, System.currentTimeMillis());
        // updateAndGet applies the update atomically, so concurrent callers in this JVM never
        // receive the same stamp.
        return LAST_STAMP.updateAndGet(last -> Math.max(last + 1, floor));
    }

    /**
     * Writes the object through its own entity type; used for execution logs and rule execution
     * logs.
     */
    static void save(DynamicObject log) {
        BusinessDataWriter.save(log.getDataEntityType(), new DynamicObject[] {log});
    }
}
