package kd.fi.pa.engine.task.status;

/**
 * 异步任务的统计状态
 */
public interface IDataSimpleWorkTaskStatisticStatus {

    /**
     * @return [0] 已完成的单元（组织）数，[1] 单元总数
     */
    int[] getTaskStatisticsPoints();

    /**
     * @return [0] 已处理的规则数（0 表示初始化中），[1] 成功，[2] 成功但有提示，[3] 失败
     */
    long[] getTaskProcRecStatistics();

    /**
     * @return 错误信息，可为null
     */
    String getStatusMessage();

    boolean isTaskEnd();

    boolean isWithError();

    boolean isInterrupt();
}
