package kd.fi.pa.engine.service;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 同步执行引擎：在当前线程执行一张执行单
 */
public interface ExecuteEngineService {

    /**
     * 执行并记录执行日志，失败时抛出异常
     * @param executionLog 执行单
     */
    void work(ExecutionLogDTO executionLog);
}
