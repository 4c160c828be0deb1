package kd.fi.pa.review;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;

/**
 * 数据追溯帮助类：读取分析模型的汇总、明细和规则执行信息
 * <p>
 * 汇总的值是其明细之和；明细记录所属汇总、数据状态、产生它的规则执行日志（subexeclogid）和时间戳。
 */
public class DataReviewHelper {

    private DataReviewHelper() {
    }

    /**
     * @return 汇总的全部明细 id
     */
    public static Object[] getDetailsBySummaryId(Long summaryId, Long modelId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 明细行，含维度字段和该度量
     */
    public static DynamicObject getDetailById(Long modelId, Long detailId, String measureNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 汇总行，含维度字段和该度量
     */
    public static DynamicObject getSummaryById(Long modelId, Long summaryId, String measureNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 汇总的全部明细，时间戳从新到旧
     */
    public static List<DynamicObject> getAllOrderlyDetailsOfSummaryId(Long modelId, Long summaryId, String measureNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 时间戳等于 datestamp 的明细
     */
    public static List<DynamicObject> getDetailsByDatestamp(List<DynamicObject> allOrderlyDetails, Long datestamp) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 该汇总在 datestamp 之前一步的明细，不为null
     */
    public static List<DynamicObject> getDetailsOfLastStepSummary(List<DynamicObject> allOrderlyDetails, Long datestamp) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 规则执行日志从来源汇总产生的、状态为 status 的明细
     */
    public static List<DynamicObject> getDetailsByExecLogId(Long modelId, Long parentSummaryId, Long subExecLogId,
                                                            String measureNumber, DataStatusEnum status) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param subExecLogId 规则执行日志（pa_ruleexeclog）id
     */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long subExecLogId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param subExecLogId 规则执行日志（pa_ruleexeclog）id
     */
    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long subExecLogId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 数据行上该维度的显示文本，没有值时为空串
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension, DynamicObject row) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 模型各必要性维度（pa_dimension）
     */
    public static Map<DimensionNecessityEnum, DynamicObject> getDimensionNecessityMap(DynamicObject anaModel) {
        throw new UnsupportedOperationException();
    }
}
