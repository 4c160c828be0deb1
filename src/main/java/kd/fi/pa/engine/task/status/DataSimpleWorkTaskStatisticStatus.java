/*
 * Counters for one task, updated by the engine and read by pollers. points holds completed and
 * total units, and procRec holds processed, successful, successful-with-tips and failed rule
 * counts; the counters are changed and copied under the object lock, while the message and flags
 * are volatile.
 */
package kd.fi.pa.engine.task.status;

/**
 * 任务的统计状态：单元（组织）完成数和总数，规则的处理、成功、成功但有提示、失败数
 */
public class DataSimpleWorkTaskStatisticStatus implements IDataSimpleWorkTaskStatisticStatus {

    private final int[] points = new int[2];
    private final long[] procRec = new long[4];
    private volatile String statusMessage;
    private volatile boolean taskEnd;
    private volatile boolean withError;

    public DataSimpleWorkTaskStatisticStatus(int total) {
        points[1] = total;
    }

    /** 一个单元（组织）完成 */
    public synchronized void unitDone() {
        points[0]++;
    }

    /** 一条规则处理完 */
    public synchronized void ruleDone(boolean success, boolean withTips) {
        procRec[0]++;
        // Index 0 counts every rule and exactly one of 1 to 3 goes up with it; ruleDone(true,
        // true) raises 0 and 2, and ruleDone(false, true) raises 0 and 3, because tips are ignored
        // for failures.
        procRec[success ? (withTips ? 2 : 1) : 3]++;
    }

    /** 任务出错（非规则失败），记下错误信息 */
    public void error(String message) {
        statusMessage = message;
        withError = true;
    }

    public void end() {
        taskEnd = true;
    }

    @Override
    public synchronized int[] getTaskStatisticsPoints() {
        // Returns a copy so callers cannot change the counters.
        return points.clone();
    }

    @Override
    public synchronized long[] getTaskProcRecStatistics() {
        return procRec.clone();
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public boolean isTaskEnd() {
        return taskEnd;
    }

    @Override
    public boolean isWithError() {
        return withError;
    }

    /** 任务在当前线程执行完，不会中断 */
    @Override
    public boolean isInterrupt() {
        return false;
    }
}
