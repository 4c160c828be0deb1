/*
 * Scheduled task that reads a JSON string stored under "syncdataparam" in the task parameters. It
 * loads the fetch-data sync parameters for the scheme id given in that JSON and passes them to the
 * "FAFFetchDataScheduleService" business service. Before dispatch, entries whose model does not
 * pass the new-version check are loaded, their enable flag is set to "0", and they are saved.
 * Those entries are also removed from the map, so only the remaining entries are dispatched.
 */
package kd.fi.pa.formplugin.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PASyncDataParamHelper;

/**
 * 取数定时任务
 */
public class PAFetchDataScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(PAFetchDataScheduleTask.class);

    /**
     * Key under which the scheduler passes the JSON parameter string; the same key is used in
     * validate and execute.
     */
    private static final String PARAM_KEY = "syncdataparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info(String.format("[FI-PA] FetchData ScheduleTask execute success! map:%s", map));
        // An invalid or missing parameter ends the run quietly, without dispatching anything.
        if (!validate(map)) {
            return;
        }
        // 执行参数
        Map<String, Object> paramMap = JSON.parseObject((String) map.get(PARAM_KEY),
                new TypeReference<Map<String, Object>>() {
                });
        // 根据取数方案id查询取数参数
        Map<Object, DynamicObject> syncDataParamMap = PASyncDataParamHelper.querySyncDataParam((Long) paramMap.get("id"), ExecuteOperationEnum.FETCH_DATA.getCode());
        List<Object> paramIds = new ArrayList<>(syncDataParamMap.size());
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            Long analysisModelId = entry.getValue().getLong("model_id");
            // A true result keeps the entry for dispatch; a false result collects its key for
            // disabling below.
            if (PAAnalysisModelHelper.isModelNewVersionIgnoreTableNumber(analysisModelId)) {
                continue;
            }
            paramIds.add(entry.getKey());
        }
        logger.info("paramIds : " + paramIds);
        if (!paramIds.isEmpty()) {
            // Full objects are loaded so the enable field can be changed and written back.
            DynamicObject[] paSyncdataparams = BusinessDataServiceHelper.load(paramIds.toArray(), MetadataServiceHelper.getDataEntityType("pa_syncdataparam"));
            for (DynamicObject dyn : paSyncdataparams) {
                // Removal uses the loaded "id" as the key, so it only takes effect when the map
                // keys equal those id values.
                syncDataParamMap.remove(dyn.get("id"));
                dyn.set("enable","0");
            }
            // 保存数据
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("pa_syncdataparam"), paSyncdataparams);
        }
        // The map is sent even when it is empty or every entry was removed.
        DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "createManageDataTask", syncDataParamMap);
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
