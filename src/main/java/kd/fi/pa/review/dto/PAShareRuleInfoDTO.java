/*
 * Holds the settings of the business rule behind one share run, filled by
 * DataReviewHelper.getShareRuleInfoByExeLogId from an execution log id. The send and receive lists
 * keep one triple per entry row that has a dimension, in entry order. Rows without a dimension are
 * left out, so a list filled there may be empty but is not null.
 */
package kd.fi.pa.review.dto;

import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * 一次分摊规则执行所用的规则信息
 * <p>
 * 维度信息每个维度一项：(维度 pa_dimension, 条件编码, 维度值的显示文本)。
 */
public class PAShareRuleInfoDTO {

    /** 业务规则（pa_businessrule）id */
    private Long businessRuleId;
    /**
     * Display name of that business rule.
     */
    private String businessRuleName;
    /**
     * The share type whose type code equals the rule's receiverule value; null when no share type
     * matches.
     */
    private ShareTypeEnum shareTypeEnum;
    /** 发送方维度，条件为 combofield */
    private List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos;
    /** 接收方维度，条件为 comboreceive */
    private List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos;
    /** 分摊因子（pa_sharefactor） */
    private DynamicObject shareFactor;
    /** 参考度量 */
    private DynamicObject measure;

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

    public ShareTypeEnum getShareTypeEnum() {
        return shareTypeEnum;
    }

    public void setShareTypeEnum(ShareTypeEnum shareTypeEnum) {
        this.shareTypeEnum = shareTypeEnum;
    }

    public List<ThreeTuple<DynamicObject, String, String>> getSendDimensionInfos() {
        return sendDimensionInfos;
    }

    public void setSendDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos) {
        this.sendDimensionInfos = sendDimensionInfos;
    }

    public List<ThreeTuple<DynamicObject, String, String>> getReceiveDimensionInfos() {
        return receiveDimensionInfos;
    }

    public void setReceiveDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos) {
        this.receiveDimensionInfos = receiveDimensionInfos;
    }

    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    public DynamicObject getMeasure() {
        return measure;
    }

    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }
}
