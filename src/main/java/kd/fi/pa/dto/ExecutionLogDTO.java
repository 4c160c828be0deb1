/*
 * Holds one execution for one organization as a Serializable bean that callers fill through
 * setters. It contains no logic and validates nothing, so any field may still be null when read.
 * Date models use rangeStartDate and rangeEndDate, while period models use itemClassTypeField and
 * startPeriod. editLogId, currentRowBusinessRuleId, writeOffType and logRuleEntryId describe the
 * log a write-back acts on.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行单：交给执行引擎的一次执行（一个组织），字段与 pa_executionlog 对应
 */
public class ExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 业务id：执行时为业务规则，调整时为调整单 */
    private List<Long> businessIdList;
    /**
     * All three are ids rather than loaded objects; orgField is the single organization this
     * execution covers.
     */
    private Long analysisSystem;
    private Long analysisModel;
    private Long orgField;
    /**
     * Kept as the enum, while executionType stays a raw code string.
     */
    private ExecutionModeEnum executionMode;
    /** 期间维度的基础资料实体，如 bd_period */
    private String itemClassTypeField;
    /** 开始期间，日期类模型为空 */
    private Long startPeriod;
    /** 日期类模型的开始日期 */
    private Date rangeStartDate;
    /** 日期类模型的结束日期：最后一天的次日（不含） */
    private Date rangeEndDate;
    /**
     * executionTime is a Date and detailTime a Long stamp. Each is set on its own, and nothing
     * here keeps them consistent.
     */
    private Date executionTime;
    /** 明细时间戳，写在本次产生的明细上 */
    private Long detailTime;
    /**
     * Typed as PASyncLogStatusEnum, so only its NEW, SUCCESS or FAILURE constants can be stored.
     */
    private PASyncLogStatusEnum executionStatus;
    /** 执行类型："1" 手工，"2" 调度 */
    private String executionType;
    /** 反写：被反写的执行日志 */
    private Long editLogId;
    /** 反写：该日志分录行的业务规则 */
    private Long currentRowBusinessRuleId;
    /** 反写类型 */
    private char writeOffType;
    /** 反写：该日志的分录行 */
    private Long logRuleEntryId;

    public List<Long> getBusinessIdList() {
        return businessIdList;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through this DTO.
     */
    public void setBusinessIdList(List<Long> businessIdList) {
        this.businessIdList = businessIdList;
    }

    public Long getAnalysisSystem() {
        return analysisSystem;
    }

    public void setAnalysisSystem(Long analysisSystem) {
        this.analysisSystem = analysisSystem;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(Long analysisModel) {
        this.analysisModel = analysisModel;
    }

    public Long getOrgField() {
        return orgField;
    }

    public void setOrgField(Long orgField) {
        this.orgField = orgField;
    }

    public ExecutionModeEnum getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionModeEnum executionMode) {
        this.executionMode = executionMode;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    public void setItemClassTypeField(String itemClassTypeField) {
        this.itemClassTypeField = itemClassTypeField;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Date getRangeStartDate() {
        return rangeStartDate;
    }

    public void setRangeStartDate(Date rangeStartDate) {
        this.rangeStartDate = rangeStartDate;
    }

    public Date getRangeEndDate() {
        return rangeEndDate;
    }

    public void setRangeEndDate(Date rangeEndDate) {
        this.rangeEndDate = rangeEndDate;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }

    public void setExecutionStatus(PASyncLogStatusEnum executionStatus) {
        this.executionStatus = executionStatus;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public Long getEditLogId() {
        return editLogId;
    }

    public void setEditLogId(Long editLogId) {
        this.editLogId = editLogId;
    }

    public Long getCurrentRowBusinessRuleId() {
        return currentRowBusinessRuleId;
    }

    public void setCurrentRowBusinessRuleId(Long currentRowBusinessRuleId) {
        this.currentRowBusinessRuleId = currentRowBusinessRuleId;
    }

    /**
     * writeOffType is a primitive char, so if never set it holds the char zero value rather than
     * null.
     */
    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }

    public void setLogRuleEntryId(Long logRuleEntryId) {
        this.logRuleEntryId = logRuleEntryId;
    }
}
