/*
 * Drives a progress bar from a background task's status. Each progress event calls onProgress,
 * which reads the task key from the page cache entry syncTaskId, asks the task engine for the
 * status, and converts it to a percentage through the subclass's getTaskPercent. The cache entry
 * acts as the switch: starting a task requires storing its key there, and clearing it on
 * completion makes later events do nothing.
 */
package kd.fi.pa.formplugin.execute;

import java.util.EventObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * 支持进度条的执行页面：按页面缓存 syncTaskId 中的任务标识轮询任务状态
 */
public abstract class SupportProcessExecuteFromPlugin extends DefaultExecuteFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(SupportProcessExecuteFromPlugin.class);

    protected static final String PROGRESS_BAR = "progressbarap";
    protected static final String SYNC_TASK_ID = "syncTaskId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl(PROGRESS_BAR);
        // Without this registration the bar's progress events would never reach onProgress.
        bar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IPageCache pageCache = getPageCache();
        String taskKey = pageCache.get(SYNC_TASK_ID);
        // No stored key means there is no task to track, so the event is left untouched.
        if (StringUtils.isEmpty(taskKey)) {
            return;
        }
        IDataSimpleWorkTaskStatisticStatus status = EngineServiceFactory.getTaskExecuteEngineService().getTaskStatus(taskKey);
        double percent = getTaskPercent(status);
        // A negative percent or an ended task sets the bar to 100, stops it and clears the key, so
        // polling ends for this task.
        if (percent < 0 || (status != null && status.isTaskEnd())) {
            logger.info(String.format("[FI-PA]task %s stopped, percent: %s", taskKey, percent));
            e.setProgress(100);
            ProgressBar bar = getControl(PROGRESS_BAR);
            bar.stop();
            pageCache.remove(SYNC_TASK_ID);
        } else {
            // NaN 取0，超出范围的取边界
            e.setProgress((int) Math.max(0d, Math.min(100d, percent)));
        }
    }

    /**
     * 任务进度，并展示执行信息
     * @param statisticStatus 任务状态，可为null
     * @return 0到100；错误或中断时为-1
     */
    protected abstract double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus);
}
