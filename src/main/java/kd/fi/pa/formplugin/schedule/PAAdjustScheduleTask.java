/*
 * Scheduled task that selects adjustment bills with billstatus "E" and adjuststatus "0" or "1". It
 * drops bills whose model fails the new-version check or whose period is not open. The rest are
 * grouped by analysis system, model, creating org, period base type and period, and each group
 * goes to the execute engine as one adjust-mode run. A failing group is logged and does not stop
 * the later groups, and all failed group keys are reported together at the end.
 */
package kd.fi.pa.formplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.servicehelper.PeriodServiceHelper;
import kd.fi.pa.utils.ExecutionLogUtil;

/**
 *  pa调整定时任务
 */
public class PAAdjustScheduleTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(PAAdjustScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("PA定时调整开始，定时入参：" + map);
        // Only bills matching both conditions are loaded; when none match, the else branch just
        // logs that there is nothing to adjust.
        QFilter filter = new QFilter("billstatus", "=", "E").and("adjuststatus", "in", new String[]{"0","1"});
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("pa_dataadjust", "id,analysissystem,analysismodel,createorg,periodbasetype,period,billno", filter.toArray());
        if (dyoCol != null && dyoCol.size() > 0){
            Map<String,List<DynamicObject>> dyoMap = new HashMap<>(16);
            Map<String,List<Long>> idMap = new HashMap<>(16);
            for (DynamicObject dyo : dyoCol){
                String analysisSystemId = String.valueOf(dyo.get("analysissystem"));
                Object analysisModelId = dyo.get("analysismodel");
                Object createOrgId = dyo.get("createorg");
                Object periodBaseType = dyo.get("periodbasetype");
                Object periodId = dyo.get("period");
                // A non-empty message from the check marks the model as old, so this bill is
                // skipped and never joins a group.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion((Long) analysisModelId);
                if(StringUtils.isNotEmpty(modelNewVersionMsg)){
                    logger.info(String.format("PA-定时调整： 模型ID为 {%s} 是旧模型,不允许调整.", analysisModelId));
                    continue;
                }
                // The period must pass the single-period check for this model and creating org,
                // otherwise the bill is skipped.
                boolean isOpenPeriod = PeriodServiceHelper.checkSingle((Long) analysisModelId, (Long) createOrgId, (Long) periodId);
                if (!isOpenPeriod) {
                    logger.info(String.format("PA-定时调整： 组织ID为 {%s} 的期间- {%s} 已关闭, 不允许调整.", createOrgId, periodId));
                    continue;
                }
                // Each of the five values is followed by '|', so ids 1,2,3,4,5 give the key
                // "1|2|3|4|5|". Bills sharing all five values land in the same group, and dyoMap
                // and idMap use the same key so their lists stay aligned.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(analysisSystemId).append('|');
                stringBuilder.append(analysisModelId).append('|');
                stringBuilder.append(createOrgId).append('|');
                stringBuilder.append(periodBaseType).append('|');
                stringBuilder.append(periodId).append('|');
                List<DynamicObject> dyoList = dyoMap.computeIfAbsent(stringBuilder.toString(), k -> new ArrayList<>(8));
                dyoList.add(dyo);
                List<Long> idList = idMap.computeIfAbsent(stringBuilder.toString(), k -> new ArrayList<>(8));
                idList.add(dyo.getLong("id"));
            }
            List<String> errorList = new ArrayList<>(8);
            for (Map.Entry<String, List<DynamicObject>> entry : dyoMap.entrySet()) {
                try {
                    // The first bill of the group supplies the shared fields for the log, while
                    // the id list carries every bill in the group, so the whole group runs in one
                    // engine call.
                    ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTOByPlainObject(entry.getValue().get(0), "2", idMap.get(entry.getKey()), ExecutionModeEnum.adjust);
                    ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                    executeEngineService.work(executionLog);
                }catch (Exception ex){
                    logger.error(ex);
                    errorList.add(entry.getKey());
                }
            }
            if (!errorList.isEmpty()){
                // Failed group keys are joined with "&&" into a single error line.
                logger.error(String.format("PA定时调整执行存在失败的组：%s",String.join("&&",errorList)));
            }
        } else {
            logger.info("PA定时调整暂无调整单需要调整。");
        }
    }

}
