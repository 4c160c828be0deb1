package kd.fi.pa.helper;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;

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
     * 参数：orgIds、systemId、modelId、rangeStartDate、rangeEndDate、startPeriodId、businessPlanId、businessRuleId、executionType
     * @param param 执行参数
     * @return 执行单
     */
    public static List<ExecutionLogDTO> processRuleExecute(Map<String, Object> param) {
        throw new UnsupportedOperationException();
    }
}
