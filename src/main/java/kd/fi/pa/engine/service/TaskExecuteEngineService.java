package kd.fi.pa.engine.service;

import java.util.List;

import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * 异步任务执行引擎：提交后立即返回任务标识，按标识查询进度
 */
public interface TaskExecuteEngineService {

    /**
     * 提交一个任务，每张执行单（一个组织）为一个单元
     * @param executionLogs 执行单
     * @return 任务标识
     */
    String work(List<ExecutionLogDTO> executionLogs);

    /**
     * 提交只含一张执行单的任务
     * @param executionLog 执行单
     * @return 任务标识
     */
    String work(ExecutionLogDTO executionLog);

    /**
     * @param taskKey 任务标识
     * @return 任务状态，未知标识时为null
     */
    IDataSimpleWorkTaskStatisticStatus getTaskStatus(String taskKey);
}
