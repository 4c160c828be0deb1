/*
 * Queries scheduling parameter records (pa_syncdataparam) and checks a new or edited one for
 * duplicates. querySyncDataParam returns a record together with the records tied to it by
 * masterid. validateSyncDataParam scans all records of the same system, model and operation, and
 * reports the first one whose plan and rule match and whose organisations overlap.
 */
package kd.fi.pa.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;

/**
 * 调度任务参数帮助类
 */
public class PASyncDataParamHelper {

    private static final String ENTITY_SYNC_DATA_PARAM = "pa_syncdataparam";

    private PASyncDataParamHelper() {
    }

    /**
     * 查询调度参数下启用的、指定操作的参数记录：记录id或主记录 masterid 为该调度参数id
     * @param id 调度参数id
     * @param operation 操作编码
     * @return 记录id到记录的可修改映射
     */
    public static Map<Object, DynamicObject> querySyncDataParam(Long id, String operation) {
        // A record is found either by its own id or as a child pointing to it through masterid.
        QFilter filter = new QFilter("id", "=", id).or("masterid", "=", id);
        QFilter[] filters = {filter, new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()),
                new QFilter("operation", "=", operation)};
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject param : BusinessDataServiceHelper.load(ENTITY_SYNC_DATA_PARAM, "", filters)) {
            // Keyed by primary key in load order.
            map.put(param.getPkValue(), param);
        }
        return map;
    }

    /**
     * 防重校验：同体系、模型、操作、组织交叉且同业务计划/规则的其它参数
     * @return 冲突参数的 orgName（交叉的组织名称，逗号分隔）、name、number，没有冲突时返回空映射
     */
    public static Map<String, String> validateSyncDataParam(Long systemId, Long modelId, String operation, Set<Long> orgIds,
            Long businessPlanId, Long businessRuleId, Long editPKId) {
        QFilter[] filters = {new QFilter("system", "=", systemId), new QFilter("model", "=", modelId),
                new QFilter("operation", "=", operation)};
        Map<String, String> result = new HashMap<>(3);
        for (DynamicObject param : BusinessDataServiceHelper.load(ENTITY_SYNC_DATA_PARAM, "", filters)) {
            // The record being edited is excluded, whether matched by its own id or as its master;
            // a null or 0 editPKId excludes nothing.
            boolean self = editPKId != null && editPKId != 0L
                    && (editPKId == param.getLong("id") || editPKId == param.getLong("masterid"));
            // Null plan or rule ids compare as 0, so a parameter without a plan only clashes with
            // others without a plan.
            if (self || param.getLong("businessplan_id") != zero(businessPlanId)
                    || param.getLong("businessrule_id") != zero(businessRuleId)) {
                continue;
            }
            StringJoiner orgNames = new StringJoiner(",");
            for (DynamicObject row : param.getDynamicObjectCollection("org")) {
                // Only organisations in orgIds are named: orgIds {1, 2} against the record's {2,
                // 3} names organisation 2 only.
                if (orgIds.contains(row.getLong("fbasedataid_id"))) {
                    orgNames.add(row.getDynamicObject("fbasedataid").getString("name"));
                }
            }
            if (orgNames.length() > 0) {
                result.put("orgName", orgNames.toString());
                result.put("name", param.getString("name"));
                result.put("number", param.getString("number"));
                // Returns at the first conflict; later records are not checked.
                return result;
            }
        }
        return result;
    }

    private static long zero(Long id) {
        return id == null ? 0L : id;
    }
}
