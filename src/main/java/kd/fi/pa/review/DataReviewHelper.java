/*
 * Reads an analysis model's summary rows, detail rows and rule execution records for data tracing,
 * and packs business-rule settings into DTOs. Entity names come from
 * VerificationHelper.getEntityNumber, with "_detail" appended for the detail table. Every detail
 * list goes through getDetails, which drops rows whose given measure is zero and orders the rest
 * newest first, so callers can take get(0) as the latest row. The datestamp filters then work in
 * memory on that ordered list. Both rule readers go from an execution log to its business rule,
 * then to the share or derivation rule it holds.
 */
package kd.fi.pa.review;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.verification.VerificationHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.utils.IDataDateUtil;

/**
 * 数据追溯帮助类：读取分析模型的汇总、明细和规则执行信息
 * <p>
 * 模型的汇总表为 pa_&lt;tablenumber&gt;，明细表为 pa_&lt;tablenumber&gt;_detail。汇总的值是其明细之和；
 * 明细记录所属汇总 summaryid、来源汇总 sourcesummaryid、数据状态 datastatus、产生它的规则执行日志
 * subexeclogid 和时间戳 datestamp（规则执行的 detailtime）。汇总在时间戳 T 时的值是时间戳不大于 T 的明细之和。
 * 给出度量时，只取该度量不为零的明细。
 */
public class DataReviewHelper {

    /**
     * Execution log entity; its rule_pk field holds the business rule id that getBusinessRule
     * reads.
     */
    private static final String ENTITY_RULE_EXEC_LOG = "pa_ruleexeclog";

    private DataReviewHelper() {
    }

    /**
     * @return 汇总的全部明细 id
     */
    public static Object[] getDetailsBySummaryId(Long summaryId, Long modelId) {
        // Only the id column is queried, so each element is the raw id value of a query row, not a
        // loaded object; an unknown summary gives an empty array.
        return QueryServiceHelper.query(getDetailEntity(modelId), "id", new QFilter("summaryid", "=", summaryId).toArray())
                .stream().map(row -> row.get("id")).toArray();
    }

    /**
     * @return 明细行，含维度字段和该度量
     */
    public static DynamicObject getDetailById(Long modelId, Long detailId, String measureNumber) {
        return BusinessDataServiceHelper.loadSingle(detailId, getDetailEntity(modelId));
    }

    /**
     * @return 汇总行，含维度字段和该度量
     */
    public static DynamicObject getSummaryById(Long modelId, Long summaryId, String measureNumber) {
        // Summary rows live in the entity named by getEntityNumber itself, without the detail
        // suffix.
        return BusinessDataServiceHelper.loadSingle(summaryId, VerificationHelper.getEntityNumber(modelId));
    }

    /**
     * @return 汇总的全部明细，时间戳从新到旧，同一时间戳按 id 从大到小
     */
    public static List<DynamicObject> getAllOrderlyDetailsOfSummaryId(Long modelId, Long summaryId, String measureNumber) {
        // Relies on getDetails for the zero-measure filter and the newest-first order.
        // getDetailsByDatestamp and getDetailsOfLastStepSummary keep that order because they only
        // filter.
        return getDetails(modelId, new QFilter("summaryid", "=", summaryId), measureNumber);
    }

    /**
     * @return 时间戳等于 datestamp 的明细
     */
    public static List<DynamicObject> getDetailsByDatestamp(List<DynamicObject> allOrderlyDetails, Long datestamp) {
        // Filters in memory, so the input order is kept; a stamp that matches no detail gives an
        // empty list.
        return allOrderlyDetails.stream().filter(detail -> detail.getLong("datestamp") == datestamp).collect(Collectors.toList());
    }

    /**
     * @return 该汇总在 datestamp 之前一步的明细（时间戳小于 datestamp），不为null
     */
    public static List<DynamicObject> getDetailsOfLastStepSummary(List<DynamicObject> allOrderlyDetails, Long datestamp) {
        // Because the input is newest first, element 0 of the result is the previous step. For
        // example, with stamps 9, 5, 5, 2 and datestamp 9, the result starts with a stamp-5
        // detail, which is the summary's previous state.
        return allOrderlyDetails.stream().filter(detail -> detail.getLong("datestamp") < datestamp).collect(Collectors.toList());
    }

    /**
     * @return 规则执行日志从来源汇总分到其他汇总的、状态为 status 的明细（不含来源汇总自身的冲减明细）
     */
    public static List<DynamicObject> getDetailsByExecLogId(Long modelId, Long parentSummaryId, Long subExecLogId,
                                                            String measureNumber, DataStatusEnum status) {
        // The summaryid != condition leaves out the offsetting detail that the run books on the
        // source summary itself. The status code is compared as a string, the same form in which
        // getDataStatus reads datastatus.
        QFilter filter = new QFilter("sourcesummaryid", "=", parentSummaryId)
                .and(new QFilter("summaryid", "!=", parentSummaryId))
                .and(new QFilter("subexeclogid", "=", subExecLogId))
                .and(new QFilter("datastatus", "=", String.valueOf(status.getCode())));
        return getDetails(modelId, filter, measureNumber);
    }

    /**
     * @return 从该汇总分摊或派生到其他汇总的全部明细，时间戳从新到旧
     */
    static List<DynamicObject> getDetailsFromSummary(Long modelId, Long sourceSummaryId, String measureNumber) {
        // Spans every rule run that ever took from the summary; the builder picks one run out of
        // this list by datestamp.
        QFilter filter = new QFilter("sourcesummaryid", "=", sourceSummaryId).and(new QFilter("summaryid", "!=", sourceSummaryId));
        return getDetails(modelId, filter, measureNumber);
    }

    /**
     * Loads matching rows of the model's detail table. When no measure is given it keeps all of
     * them, otherwise only those whose measure is non-zero. It then sorts the rows.
     */
    private static List<DynamicObject> getDetails(Long modelId, QFilter filter, String measureNumber) {
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load(getDetailEntity(modelId), "", filter.toArray())) {
            // compareTo is used rather than equals so that both 0 and 0.00 count as zero.
            if (StringUtils.isBlank(measureNumber) || detail.getBigDecimal(measureNumber).compareTo(BigDecimal.ZERO) != 0) {
                details.add(detail);
            }
        }
        // reversed() applies to the whole chained comparator, so both keys run descending: 3/id 7,
        // 3/id 9 and 1/id 4 come out as 3/9, 3/7, 1/4.
        details.sort(Comparator.comparingLong((DynamicObject detail) -> detail.getLong("datestamp"))
                .thenComparingLong(detail -> detail.getLong("id")).reversed());
        return details;
    }

    /**
     * @param subExecLogId 规则执行日志（pa_ruleexeclog）id
     */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long subExecLogId) {
        // Goes from execution log to business rule to its derivation rule. Only the fields of the
        // matching derivation mode are filled; any other mode leaves the dimension lists and
        // mapping fields null.
        DynamicObject businessRule = getBusinessRule(subExecLogId);
        DynamicObject rule = businessRule.getDynamicObject("derivationrule");
        PADerivationRuleInfoDTO dto = new PADerivationRuleInfoDTO();
        dto.setBusinessRuleId(businessRule.getLong("id"));
        dto.setBusinessRuleName(businessRule.getString("name"));
        String mode = rule.getString("derivationmode");
        DerivationTypeEnum modeEnum = DerivationTypeEnum.getEnumByType(mode);
        dto.setDerivationModeEnum(modeEnum);
        if (DerivationTypeEnum.DERIVATION_MAPPING_TABLE == modeEnum) {
            dto.setSourceDimensionList(getEntryDimensions(rule, "mt_source_entryentity", "mt_source"));
            dto.setTargetDimensionList(getEntryDimensions(rule, "mt_target_entryentity", "mt_target"));
            // The mapping table's source base data is the entity-object record whose key is stored
            // in mappingmaptype.
            dto.setSourceBaseData(BusinessDataServiceHelper.loadSingle(rule.getString("mappingmaptype"), "bos_entityobject"));
        } else if (DerivationTypeEnum.DERIVATION_MAPPING_RELATIONSHIP == modeEnum) {
            dto.setSourceDimensionList(getEntryDimensions(rule, "source_entryentity", "sourcefield"));
            dto.setTargetDimensionList(getEntryDimensions(rule, "target_entryentity", "targetfield"));
            dto.setMappingRelationship(rule.getDynamicObject("mappingrelationship"));
        }
        return dto;
    }

    /**
     * Takes one base-data field from each row of the named entry. Rows with that field empty are
     * dropped, so the list can be shorter than the entry.
     */
    private static List<DynamicObject> getEntryDimensions(DynamicObject rule, String entry, String field) {
        return rule.getDynamicObjectCollection(entry).stream().map(row -> row.getDynamicObject(field))
                .filter(dimension -> dimension != null).collect(Collectors.toList());
    }

    /**
     * @param subExecLogId 规则执行日志（pa_ruleexeclog）id
     */
    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long subExecLogId) {
        DynamicObject businessRule = getBusinessRule(subExecLogId);
        DynamicObject rule = businessRule.getDynamicObject("sharerule");
        PAShareRuleInfoDTO dto = new PAShareRuleInfoDTO();
        dto.setBusinessRuleId(businessRule.getLong("id"));
        dto.setBusinessRuleName(businessRule.getString("name"));
        String receiveRule = rule.getString("receiverule");
        // Looks for the share type whose type code equals receiverule; if none matches, the DTO's
        // share type stays null.
        for (ShareTypeEnum shareType : ShareTypeEnum.values()) {
            if (shareType.getType().equals(receiveRule)) {
                dto.setShareTypeEnum(shareType);
            }
        }
        dto.setShareFactor(rule.getDynamicObject("sharefactor"));
        dto.setMeasure(rule.getDynamicObject("measure"));
        // The send and receive entries use different field names for the same (dimension,
        // condition, value) triple.
        dto.setSendDimensionInfos(getDimensionInfos(rule, "sendentryentity", "senddimension", "combofield", "dimensionvalue"));
        dto.setReceiveDimensionInfos(getDimensionInfos(rule, "receiveentryentity", "receivedimension", "comboreceive", "receivedimvalue"));
        return dto;
    }

    /** 分录中有维度的行：(维度, 条件, 维度值) */
    private static List<ThreeTuple<DynamicObject, String, String>> getDimensionInfos(DynamicObject rule, String entry,
            String dimensionField, String conditionField, String valueField) {
        List<ThreeTuple<DynamicObject, String, String>> infos = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection(entry)) {
            // Rows without a dimension are skipped; condition and value are kept as the strings
            // stored in the row.
            if (row.getDynamicObject(dimensionField) != null) {
                infos.add(new ThreeTuple<>(row.getDynamicObject(dimensionField), row.getString(conditionField), row.getString(valueField)));
            }
        }
        return infos;
    }

    /** 规则执行日志所执行的业务规则 */
    private static DynamicObject getBusinessRule(Long subExecLogId) {
        DynamicObject ruleLog = BusinessDataServiceHelper.loadSingle(subExecLogId, ENTITY_RULE_EXEC_LOG);
        // rule_pk on the log is the business rule's primary key, so the rule is loaded by that id.
        return BusinessDataServiceHelper.loadSingle(ruleLog.getLong("rule_pk"), "pa_businessrule");
    }

    /**
     * 数据行上维度的值存于模型维度分录中该维度的 field_name 字段：基础资料显示名称，日期显示年月日，其余原样显示
     * @return 数据行上该维度的显示文本，没有值或模型中没有该维度时为空串
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension, DynamicObject row) {
        // Recovers tablenumber from the row's entity name by removing the "pa_" prefix and a
        // trailing "_detail". A detail row of pa_abc_detail and a summary row of pa_abc both give
        // abc.
        String tableNumber = row.getDataEntityType().getName().substring("pa_".length()).replaceFirst("_detail$", "");
        QFilter filter = new QFilter("tablenumber", "=", tableNumber)
                .and(new QFilter("dimension_entry.dimension", "=", dimension.getPkValue()));
        // Reads only the field name of this dimension's entry in the model with that tablenumber.
        // A null result means no such model or dimension, and the method answers with an empty
        // string.
        DynamicObject entry = QueryServiceHelper.queryOne(PAAnalysisModelHelper.ENTITY_ANALYSIS_MODEL, "dimension_entry.field_name", filter.toArray());
        if (entry == null) {
            return "";
        }
        // The stored field name is the column on the data row that carries this dimension.
        Object value = row.get(entry.getString("dimension_entry.field_name"));
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return IDataDateUtil.dateToString((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * @return 模型各必要性维度（pa_dimension），只含设置了必要性的维度
     */
    public static Map<DimensionNecessityEnum, DynamicObject> getDimensionNecessityMap(DynamicObject anaModel) {
        // EnumMap keeps keys in the declaration order of DimensionNecessityEnum.
        Map<DimensionNecessityEnum, DynamicObject> map = new EnumMap<>(DimensionNecessityEnum.class);
        for (DimensionNecessityEnum necessity : DimensionNecessityEnum.values()) {
            // A null dimension means that necessity is not set on the model, and it is left out of
            // the map, so callers must treat a missing key as unset.
            DynamicObject dimension = PAAnalysisModelHelper.getNecessityDimension(anaModel, necessity.getCode());
            if (dimension != null) {
                map.put(necessity, dimension);
            }
        }
        return map;
    }

    /**
     * @return 模型的明细表实体
     */
    private static String getDetailEntity(Long modelId) {
        return VerificationHelper.getEntityNumber(modelId) + "_detail";
    }
}
