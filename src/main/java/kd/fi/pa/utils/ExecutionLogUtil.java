/*
 * Turns a query row of an adjustment bill into a new execution log DTO. The identifying fields
 * come from the row, while mode, type and business ids come from the caller. Both times come from
 * the clock at the moment of the call.
 */
package kd.fi.pa.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行单工具
 */
public class ExecutionLogUtil {

    private ExecutionLogUtil() {
    }

    /**
     * 由调整单的查询行构造执行单，状态为新建，执行时间和明细时间取当前
     * @param row pa_dataadjust 的查询行：analysissystem、analysismodel、createorg、periodbasetype、period（引用为 id）
     * @param executionType 执行类型："1" 手工，"2" 调度
     * @param businessIds 业务id（调整时为调整单）
     * @param mode 执行方式
     * @return 执行单
     */
    public static ExecutionLogDTO buildLogDTOByPlainObject(DynamicObject row, String executionType,
                                                           List<Long> businessIds, ExecutionModeEnum mode) {
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(businessIds);
        dto.setAnalysisSystem(toLong(row.get("analysissystem")));
        dto.setAnalysisModel(toLong(row.get("analysismodel")));
        dto.setOrgField(toLong(row.get("createorg")));
        dto.setExecutionMode(mode);
        Object periodBaseType = row.get("periodbasetype");
        dto.setItemClassTypeField(periodBaseType == null ? null : periodBaseType.toString());
        dto.setStartPeriod(toLong(row.get("period")));
        dto.setExecutionTime(new Date());
        // A second clock read in epoch milliseconds, so it can differ slightly from the execution
        // time set above.
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType(executionType);
        return dto;
    }

    /**
     * Reference fields arrive as numeric ids in a query row. Anything that is not a Number,
     * including null, becomes null, and a BigDecimal id loses any fraction in longValue.
     */
    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
