/*
 * Holds the settings of the business rule behind one derivation run, filled by
 * DataReviewHelper.getDerivationRuleInfoByExeLogId from an execution log id. Only the fields of
 * the rule's derivation mode are set. The mapping-table mode fills the dimension lists and
 * sourceBaseData, and the mapping-relationship mode fills the dimension lists and
 * mappingRelationship. Any other mode leaves all four null.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.DerivationTypeEnum;

/**
 * 一次派生规则执行所用的规则信息
 */
public class PADerivationRuleInfoDTO {

    /** 业务规则（pa_businessrule）id */
    private Long businessRuleId;
    /**
     * Display name of that business rule.
     */
    private String businessRuleName;
    /**
     * Mode read from the rule's derivationmode field; it decides which of the fields below are
     * filled.
     */
    private DerivationTypeEnum derivationModeEnum;
    /** 源维度（pa_dimension） */
    private List<DynamicObject> sourceDimensionList;
    /** 目标维度（pa_dimension） */
    private List<DynamicObject> targetDimensionList;
    /** 映射表方式的源基础资料 */
    private DynamicObject sourceBaseData;
    /** 映射关系方式的映射关系（pa_mappingrelationship） */
    private DynamicObject mappingRelationship;

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }

    public DerivationTypeEnum getDerivationModeEnum() {
        return derivationModeEnum;
    }

    public void setDerivationModeEnum(DerivationTypeEnum derivationModeEnum) {
        this.derivationModeEnum = derivationModeEnum;
    }

    public List<DynamicObject> getSourceDimensionList() {
        return sourceDimensionList;
    }

    public void setSourceDimensionList(List<DynamicObject> sourceDimensionList) {
        this.sourceDimensionList = sourceDimensionList;
    }

    public List<DynamicObject> getTargetDimensionList() {
        return targetDimensionList;
    }

    public void setTargetDimensionList(List<DynamicObject> targetDimensionList) {
        this.targetDimensionList = targetDimensionList;
    }

    public DynamicObject getSourceBaseData() {
        return sourceBaseData;
    }

    public void setSourceBaseData(DynamicObject sourceBaseData) {
        this.sourceBaseData = sourceBaseData;
    }

    public DynamicObject getMappingRelationship() {
        return mappingRelationship;
    }

    public void setMappingRelationship(DynamicObject mappingRelationship) {
        this.mappingRelationship = mappingRelationship;
    }
}
