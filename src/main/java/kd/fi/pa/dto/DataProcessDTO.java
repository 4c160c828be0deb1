package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调度执行参数（pa_syncdataparam）按运行当天换算出的一次执行范围
 */
public class DataProcessDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long analysisSystemId;
    private Long analysisModelId;
    private Set<Long> orgIdSet;
    /** 日期类模型的开始日期 */
    private Date startDate;
    /** 日期类模型的结束日期 */
    private Date endDate;
    /** 期间类模型的期间，按开始日期排序，第一个为开始期间 */
    private Set<Long> periodIdSet;
    /** 业务计划，0 或空表示未选 */
    private Long businessPlanId;
    /** 业务规则，0 或空表示未选 */
    private Long businessRuleId;

    /**
     * 把调度执行参数换算成执行范围，每个参数一个
     * @param syncDataParams 调度执行参数
     * @return 执行范围
     */
    public static List<DataProcessDTO> batchParseSyncDataParam(Collection<DynamicObject> syncDataParams) {
        // 日期范围和期间偏移的换算随调度执行一起实现
        throw new UnsupportedOperationException();
    }

    public Long getAnalysisSystemId() {
        return analysisSystemId;
    }

    public void setAnalysisSystemId(Long analysisSystemId) {
        this.analysisSystemId = analysisSystemId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public Long getBusinessPlanId() {
        return businessPlanId;
    }

    public void setBusinessPlanId(Long businessPlanId) {
        this.businessPlanId = businessPlanId;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }
}
