package kd.fi.pa.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调度任务参数帮助类
 */
public class PASyncDataParamHelper {

    private PASyncDataParamHelper() {
    }

    /**
     * 查询调度参数下启用的、指定操作的参数记录
     * @param id 调度参数id
     * @param operation 操作编码
     * @return 记录id到记录的可修改映射
     */
    public static Map<Object, DynamicObject> querySyncDataParam(Long id, String operation) {
        throw new UnsupportedOperationException();
    }

    /**
     * 防重校验：同体系、模型、操作、组织交叉且同业务计划/规则的其它参数
     * @return 冲突参数的 orgName、name、number，没有冲突时返回空映射
     */
    public static Map<String, String> validateSyncDataParam(Long systemId, Long modelId, String operation, Set<Long> orgIds,
            Long businessPlanId, Long businessRuleId, Long editPKId) {
        throw new UnsupportedOperationException();
    }
}
