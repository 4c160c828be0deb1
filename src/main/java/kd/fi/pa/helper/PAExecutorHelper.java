/*
 * Turns a rule-execution request map into one ExecutionLogDTO per organisation. processRuleExecute
 * first resolves the candidate rule ids from either a single rule or a plan, and derives the
 * model's period base entity once. For each organisation it then keeps only the rules the rule
 * query accepts for it and fills the DTO. getEnableFilter is also usable for systems and models.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;

/**
 * 规则执行帮助类
 */
public class PAExecutorHelper {

    private PAExecutorHelper() {
    }

    /**
     * 启用状态过滤（分析体系、分析模型）
     * @return enable = 启用
     */
    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
    }

    /**
     * 按组织构造规则执行单，每个组织一个。
     * 参数：orgIds、systemId、modelId、rangeStartDate、rangeEndDate（不含）、startPeriodId、businessPlanId、businessRuleId、
     * executionType（缺省 "1"）。填了业务规则时只执行该规则，否则执行规则组中的规则（按规则组顺序）；
     * 每个组织只执行其中已审核、可用且该组织可用的规则。
     * @param param 执行参数
     * @return 执行单
     * @throws KDBizException 规则组和业务规则都没有填写时
     */
    @SuppressWarnings("unchecked")
    public static List<ExecutionLogDTO> processRuleExecute(Map<String, Object> param) {
        Long modelId = toLong(param.get("modelId"));
        Long ruleId = toLong(param.get("businessRuleId"));
        Long planId = toLong(param.get("businessPlanId"));
        List<Long> ruleIds = new ArrayList<>();
        // A rule id takes precedence over a plan; with neither, the request is rejected before any
        // query.
        if (ruleId != null) {
            ruleIds.add(ruleId);
        } else if (planId != null) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "pa_businessplan");
            // Rule ids are added in the order of the plan's rule entries, and that order is kept
            // per organisation below.
            plan.getDynamicObjectCollection("pa_businessplan_rule").forEach(row -> ruleIds.add(row.getLong("rulenumber_id")));
        } else {
            throw new KDBizException(ResManager.loadKDString("规则组和业务规则至少需要填写一个。", "PAExecutorHelper_0",
                    "fi-pa-formplugin"));
        }
        // Computed once outside the loop since it depends only on the model; null when the model's
        // period dimension has no base data entity.
        String baseEntity = FormPluginUtil.getBaseEntityId(PAAnalysisModelHelper.loadAnalysisModel(modelId),
                DimensionNecessityEnum.PERIOD.getCode());
        Object executionType = param.get("executionType");
        List<ExecutionLogDTO> list = new ArrayList<>();
        // A missing orgIds yields an empty list; the value must be a Set of Long ids.
        for (Long orgId : (Set<Long>) param.getOrDefault("orgIds", Collections.emptySet())) {
            QFilter[] filters = {new QFilter("id", "in", ruleIds), new QFilter("status", "=", "C"), getEnableFilter(),
                    BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId)};
            List<Object> usable = QueryServiceHelper.queryPrimaryKeys("pa_businessrule", filters, null, -1);
            List<Long> orgRuleIds = new ArrayList<>();
            // Walks ruleIds, not the query result, so the original order survives and repeated ids
            // are added once: ruleIds [7, 3, 7] with 3 and 7 usable gives [7, 3].
            ruleIds.stream().filter(id -> usable.contains(id) && !orgRuleIds.contains(id)).forEach(orgRuleIds::add);
            ExecutionLogDTO dto = new ExecutionLogDTO();
            dto.setBusinessIdList(orgRuleIds);
            dto.setAnalysisSystem(toLong(param.get("systemId")));
            dto.setAnalysisModel(modelId);
            dto.setOrgField(orgId);
            dto.setExecutionMode(ExecutionModeEnum.execute);
            dto.setItemClassTypeField(baseEntity);
            dto.setStartPeriod(toLong(param.get("startPeriodId")));
            dto.setRangeStartDate((Date) param.get("rangeStartDate"));
            dto.setRangeEndDate((Date) param.get("rangeEndDate"));
            dto.setExecutionTime(new Date());
            dto.setDetailTime(System.currentTimeMillis());
            dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
            dto.setExecutionType(executionType == null ? "1" : executionType.toString());
            list.add(dto);
        }
        return list;
    }

    /** 非零的id，0或空为null */
    private static Long toLong(Object value) {
        // Only Number values count: Integer 5 gives 5L, 0 gives null, and a String such as "5"
        // also gives null.
        return value instanceof Number && ((Number) value).longValue() != 0L ? ((Number) value).longValue() : null;
    }
}
