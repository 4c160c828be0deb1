/*
 * Turns scheduled execution parameters into execution ranges. batchParseSyncDataParam copies ids
 * and organizations from each parameter. It then fills either a date range through parseDateRange
 * or one period through parsePeriod, chosen by the parameter's time type. Both helpers write into
 * the DTO being built and receive the same start-of-today, so a whole batch is measured from one
 * day. The remaining members are plain getters and setters.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DateRangeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.TimeTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.utils.DateUtil;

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
    /** 日期类模型的结束日期：最后一天的次日（不含） */
    private Date endDate;
    /** 期间类模型的期间，按开始日期排序，第一个为开始期间 */
    private Set<Long> periodIdSet;
    /** 业务计划，0 或空表示未选 */
    private Long businessPlanId;
    /** 业务规则，0 或空表示未选 */
    private Long businessRuleId;

    /**
     * 把调度执行参数换算成执行范围，每个参数一个，按运行当天（今天0点）计算：
     * <ul>
     * <li>时间类型为日期时，结束日期为最后一天的次日（不含）：最近N天为今天及之前共 count 天；N天前为 count 天前那一天；
     * 天数范围 range 为 "a-b"（a 到 b 天前，取两数中大者为起、小者为止）；早于指定日期为 date 之前；
     * 晚于指定日期为 date 之后；等于指定日期为 date 当天。</li>
     * <li>时间类型为期间时，取模型期间维度的期间（按开始日期排序）中包含今天的期间，按期间偏移 periodoffset 前后移动。</li>
     * </ul>
     * @param syncDataParams 调度执行参数
     * @return 执行范围
     */
    public static List<DataProcessDTO> batchParseSyncDataParam(Collection<DynamicObject> syncDataParams) {
        // Computed once per batch, so every parameter uses the same day even if the loop runs past
        // midnight.
        Date today = DateUtil.getStartOfDay(new Date());
        List<DataProcessDTO> list = new ArrayList<>(syncDataParams.size());
        for (DynamicObject param : syncDataParams) {
            DataProcessDTO dto = new DataProcessDTO();
            dto.setAnalysisSystemId(param.getLong("system_id"));
            dto.setAnalysisModelId(param.getLong("model_id"));
            dto.setBusinessPlanId(param.getLong("businessplan_id"));
            dto.setBusinessRuleId(param.getLong("businessrule_id"));
            // A LinkedHashSet keeps the entry order of the org rows and drops duplicate ids.
            Set<Long> orgIds = new LinkedHashSet<>();
            param.getDynamicObjectCollection("org").forEach(row -> orgIds.add(row.getLong("fbasedataid_id")));
            dto.setOrgIdSet(orgIds);
            // Always starts empty and only parsePeriod adds to it, so date models, and period
            // models with no match, leave it empty rather than null.
            dto.setPeriodIdSet(new LinkedHashSet<>());
            // Time types other than DATE and PERIOD leave both dates null and the period set
            // empty.
            TimeTypeEnum timeType = TimeTypeEnum.getTimeTypeEnum(param.getString("timetype"));
            if (timeType == TimeTypeEnum.DATE) {
                parseDateRange(dto, param, today);
            } else if (timeType == TimeTypeEnum.PERIOD) {
                parsePeriod(dto, param, today);
            }
            list.add(dto);
        }
        return list;
    }

    /**
     * Dates are at 0:00 and the end bound is exclusive. With today D, OTHER_DAYS count 3 gives
     * [D-2, D+1), that is D-2 to D. FEW_DAYS_AGO count 3 gives [D-3, D-2), the single day D-3.
     */
    private static void parseDateRange(DataProcessDTO dto, DynamicObject param, Date today) {
        int count = param.getInt("count");
        Date date = param.getDate("date");
        switch (DateRangeEnum.getDateRangeEnum(param.getString("daterange"))) {
            case OTHER_DAYS:
                dto.setStartDate(DateUtil.getNextDay(today, 1 - count));
                dto.setEndDate(DateUtil.getNextDay(today, 1));
                break;
            case FEW_DAYS_AGO:
                dto.setStartDate(DateUtil.getNextDay(today, -count));
                dto.setEndDate(DateUtil.getNextDay(today, 1 - count));
                break;
            case SOME_DAYS:
                // Splits on runs of non-digits and takes the first and last numbers. So "2-5" and
                // "5-2" both give [D-5, D-1), days D-5 to D-2, and a lone "3" gives just D-3. A
                // range starting with a non-digit leaves an empty first piece, and parseInt
                // throws.
                String[] days = param.getString("range").trim().split("\\D+");
                int a = Integer.parseInt(days[0]);
                int b = Integer.parseInt(days[days.length - 1]);
                dto.setStartDate(DateUtil.getNextDay(today, -Math.max(a, b)));
                dto.setEndDate(DateUtil.getNextDay(today, 1 - Math.min(a, b)));
                break;
            // Only one bound is set and the other stays open: LESS_DAY ends before date, LARGE_DAY
            // starts the day after date. A null date leaves both bounds null.
            case LESS_DAY:
                dto.setEndDate(date);
                break;
            case LARGE_DAY:
                dto.setStartDate(date == null ? null : DateUtil.getNextDay(date, 1));
                break;
            case EQUAL_DAY:
                dto.setStartDate(date);
                dto.setEndDate(date == null ? null : DateUtil.getNextDay(date, 1));
                break;
            default:
                break;
        }
    }

    /**
     * Works only when the model's period dimension uses bd_period; otherwise the period set stays
     * empty. Periods come back ordered by begindate, filtered by the model's base filter when
     * there is one. The first period with begindate <= today <= enddate is then shifted by
     * periodoffset. With periods Jan, Feb, Mar and today in Feb, offset "-1" picks Jan, while "2"
     * lands at index 3, outside the list, and adds nothing.
     */
    private static void parsePeriod(DataProcessDTO dto, DynamicObject param, Date today) {
        DynamicObject model = PAAnalysisModelHelper.loadAnalysisModel(dto.getAnalysisModelId());
        String periodEntity = FormPluginUtil.getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode());
        if (!"bd_period".equals(periodEntity)) {
            return;
        }
        QFilter typeFilter = FormPluginUtil.getBaseQFilter(model, DimensionNecessityEnum.PERIOD.getCode());
        List<DynamicObject> periods = QueryServiceHelper.query(periodEntity, "id,begindate,enddate",
                typeFilter == null ? null : typeFilter.toArray(), "begindate");
        String offset = param.getString("periodoffset");
        for (int i = 0; i < periods.size(); i++) {
            DynamicObject period = periods.get(i);
            if (!period.getDate("begindate").after(today) && !period.getDate("enddate").before(today)) {
                // A blank offset means no shift; a non-numeric one makes parseInt throw.
                int index = i + (StringUtils.isBlank(offset) ? 0 : Integer.parseInt(offset.trim()));
                if (index >= 0 && index < periods.size()) {
                    dto.getPeriodIdSet().add(periods.get(index).getLong("id"));
                }
                // Returns after the first containing period even when the shifted index is out of
                // range, so later overlapping periods are never tried.
                return;
            }
        }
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
