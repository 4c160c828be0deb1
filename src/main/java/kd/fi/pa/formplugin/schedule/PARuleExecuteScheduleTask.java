/*
 * Scheduled task that reads a JSON string under "syncdataparam" and loads the rule-execute sync
 * parameters for the scheme id it names. Entries whose model does not pass the new-version check
 * are disabled, saved, and dropped from the map. Each remaining entry becomes a DataProcessDTO,
 * which is turned into a parameter map and passed to PAExecutorHelper.processRuleExecute. Entries
 * are skipped when pre-period validation applies and their periods fail the batch check. All
 * execution logs collected from every entry are then handed to the task execute engine in a single
 * call.
 */
package kd.fi.pa.formplugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.dto.DataProcessDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PASyncDataParamHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 取数规则定时任务
 */
public class PARuleExecuteScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PARuleExecuteScheduleTask.class);

    private static final String PARAM_KEY = "syncdataparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info(String.format("[FI-PA] RuleExecute ScheduleTask execute success! map:%s", map));
        if (!validate(map)) {
            return;
        }
        // 执行参数
        Map<String, Object> paramMap = JSON.parseObject((String) map.get(PARAM_KEY),
                new TypeReference<Map<String, Object>>() {
                });
        // Guards the case where validation passed but this second parse yields null.
        if (paramMap == null) {
            logger.error(String.format("the input parameter is null, requestParam:{%s}, paramKey:{%s}", map, PARAM_KEY));
            return;
        }
        // Logs from every DTO accumulate here so the engine receives them in one batch after the
        // loop.
        List<ExecutionLogDTO> dtos = new ArrayList<>();

        // 根据取数方案id查询取数参数
        Map<Object, DynamicObject> syncDataParamMap = PASyncDataParamHelper.querySyncDataParam((Long) paramMap.get("id"), ExecuteOperationEnum.RULE_EXECUTE.getCode());
        List<Object> paramIds = new ArrayList<>(syncDataParamMap.size());
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            Long analysisModelId = entry.getValue().getLong("model_id");
            // A true result keeps the entry for execution; a false result marks it to be disabled.
            if (PAAnalysisModelHelper.isModelNewVersionIgnoreTableNumber(analysisModelId)) {
                continue;
            }
            paramIds.add(entry.getKey());
        }
        if (!paramIds.isEmpty()) {
            DynamicObject[] paSyncdataparams = BusinessDataServiceHelper.load(paramIds.toArray(), MetadataServiceHelper.getDataEntityType("pa_syncdataparam"));
            // Removing by the loaded "id" keeps disabled entries out of the DTO conversion below,
            // provided the map keys equal those ids.
            for (DynamicObject dyn : paSyncdataparams) {
                syncDataParamMap.remove(dyn.get("id"));
                dyn.set("enable","0");
            }
            // 保存数据
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("pa_syncdataparam"), paSyncdataparams);
        }
        // Only entries still in the map after the removals are converted.
        List<DataProcessDTO> dataProcessDTOList = DataProcessDTO.batchParseSyncDataParam(syncDataParamMap.values());
        logger.info(String.format("the execute parameter is {%s}", JSON.toJSONString(dataProcessDTOList)));
        for (int i = 0; i < dataProcessDTOList.size(); i++) {
            DataProcessDTO dto = dataProcessDTOList.get(i);
            Date startDate = dto.getStartDate();
            Date endDate = dto.getEndDate();
            // These keys form the input contract of processRuleExecute; executionType is always
            // "2" on this scheduled path.
            Map<String, Object> param = new HashMap<>(10);
            param.put("orgIds", dto.getOrgIdSet());
            param.put("systemId", dto.getAnalysisSystemId());
            param.put("modelId", dto.getAnalysisModelId());
            param.put("rangeStartDate", startDate);
            param.put("rangeEndDate", endDate);
            param.put("businessPlanId", dto.getBusinessPlanId());
            param.put("businessRuleId", dto.getBusinessRuleId());
            param.put("executionType", "2");
            Set<Long> periodIdSet = dto.getPeriodIdSet();
            // Only the first period returned by the set's iterator becomes startPeriodId, and the
            // key is left out when the set is null or empty.
            if (!CollectionUtils.isEmpty(periodIdSet)) {
                param.put("startPeriodId", periodIdSet.iterator().next());
            }
            // A DTO is skipped only when pre-period validation applies to its model and the batch
            // check of its orgs and periods fails. When validation does not apply, no period check
            // is made.
            if (FormPluginUtil.validatePrePeriodStatus(dto.getAnalysisModelId())
                    && !PeriodServiceHelper.batchCheckPeriod(dto.getAnalysisModelId(), dto.getOrgIdSet(), dto.getPeriodIdSet())) {
                String msg = String.format("PA-RuleExecute：there is closed period data.systemId:%s, modelId:%s, orgIds:%s, rangeStartDate:%s, rangeEndDate:%s, startPeriodId:%s",
                        dto.getAnalysisSystemId(), dto.getAnalysisModelId(), dto.getOrgIdSet(), startDate, endDate, CollectionUtils.isEmpty(periodIdSet) ? null : periodIdSet.iterator().next());
                logger.info(msg);
                continue;
            }
            // An exception here is logged and the loop moves on, so that DTO adds no logs but the
            // others still run.
            try {
                List<ExecutionLogDTO> executionLogDTOList = PAExecutorHelper.processRuleExecute(param);
                dtos.addAll(executionLogDTOList);
            } catch (Exception exception) {
                logger.error(String.format("PAExecutorHelper#processRuleExecute occur an error, msg:%s", exception));
            }
        }

        // If every DTO was skipped or failed, the engine is not called at all.
        if (CollectionUtils.isEmpty(dtos)) {
            logger.error("the execution parameters is null, skip this execution");
            return;
        }

        TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
        taskExecuteEngineService.work(dtos);

    }

    /**
     * Returns false for a null or empty map, a missing or empty parameter string, or JSON whose
     * "number" is not "pa_syncdataparam". The string is parsed again in execute.
     */
    private boolean validate(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        String syncDataParam = (String) map.get(PARAM_KEY);
        if (StringUtils.isEmpty(syncDataParam)) {
            return false;
        }
        Map<String, Object> resultMap = JSON.parseObject(syncDataParam, new TypeReference<Map<String, Object>>() {
        });
        String number = (String) resultMap.get("number");
        if (StringUtils.isEmpty(number) || !"pa_syncdataparam".equals(number)) {
            return false;
        }
        return true;
    }

}
