/*
 * Builds the state of one summary for one measure at one detail date stamp. The constructor loads
 * the analysis model, the summary row and all of its ordered details once. It then keeps the
 * details of the given stamp, followed by those of the previous step. getMeasureNameAndValue looks
 * up the measure's name in the model's measure_entry and sums the kept details. It falls back to
 * the summary's own value only when the summary has no details at all.
 * getNecessaryDimensionNameAndValue reads one dimension value from the summary row. Nothing
 * changes after construction.
 */
package kd.fi.pa.review.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.review.DataReviewHelper;

/**
 * 汇总数据在某一明细时间戳时的状态：当批明细加上一步的明细
 */
public class PASummaryDataByStampDTO {

    private final DynamicObject anaModel;
    private final DynamicObject summary;
    /**
     * Used in two ways: as the number matched in measure_entry, and as the field name read from
     * the summary and detail rows.
     */
    private final String measureNumber;
    /** 该汇总的全部明细，不论时间戳 */
    private final List<DynamicObject> allDetails;
    /** 时间戳为 dateStamp 的明细在前，上一步的明细在后 */
    private final List<DynamicObject> detailsByStamp = new ArrayList<>(4);

    public PASummaryDataByStampDTO(Long modelId, Long summaryId, String measureNumber, Long dateStamp) {
        this.measureNumber = measureNumber;
        this.anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        this.summary = DataReviewHelper.getSummaryById(modelId, summaryId, measureNumber);
        // The full list is kept beside the filtered one because getMeasureNameAndValue tests
        // whether it is empty to choose between the summary value and a detail sum.
        this.allDetails = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
        detailsByStamp.addAll(DataReviewHelper.getDetailsByDatestamp(allDetails, dateStamp));
        detailsByStamp.addAll(DataReviewHelper.getDetailsOfLastStepSummary(allDetails, dateStamp));
    }

    public List<DynamicObject> getDetailsOfSummaryByCurrentDateStamp() {
        return detailsByStamp;
    }

    /**
     * @return (度量名称, 该时间戳时的值)：有明细时为明细之和，否则为汇总本身的值，保留4位小数
     */
    public Tuple<String, String> getMeasureNameAndValue() {
        String measureName = "";
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (measureNumber.equals(measure.getString("number"))) {
                measureName = measure.getString("name");
                // The first measure with a matching number wins. When none matches, the name stays
                // empty while the value is still computed.
                break;
            }
        }
        BigDecimal value;
        if (allDetails.isEmpty()) {
            value = zeroIfNull(summary.getBigDecimal(measureNumber));
        } else {
            value = BigDecimal.ZERO;
            for (DynamicObject detail : detailsByStamp) {
                value = value.add(zeroIfNull(detail.getBigDecimal(measureNumber)));
            }
        }
        // HALF_UP at scale 4 turns 1.23455 into 1.2346 and 7 into 7.0000.
        return new Tuple<>(measureName, value.setScale(4, RoundingMode.HALF_UP).toString());
    }

    /**
     * @param necessity 维度必要性
     * @return (维度名称, 汇总上的维度值)，模型没有该必要性维度时为null
     */
    public Tuple<String, String> getNecessaryDimensionNameAndValue(DimensionNecessityEnum necessity) {
        DynamicObject dimension = PAAnalysisModelHelper.getNecessityDimension(anaModel, necessity.getCode());
        if (dimension == null) {
            return null;
        }
        return new Tuple<>(dimension.getString("name"), DataReviewHelper.translateDataValueToDimensionValue(dimension, summary));
    }

    public DynamicObject getAnaModel() {
        return anaModel;
    }

    public DynamicObject getSummary() {
        return summary;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
