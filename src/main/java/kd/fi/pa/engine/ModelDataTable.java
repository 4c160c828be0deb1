package kd.fi.pa.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.utils.IDataDateUtil;

/**
 * 分析模型的数据表：汇总表 pa_&lt;tablenumber&gt; 和明细表 pa_&lt;tablenumber&gt;_detail。
 * <p>
 * 维度字段为模型维度分录的 field_name（基础资料维度存 id），度量字段为度量编码；汇总按维度值唯一，其值是其明细之和。
 * 执行只新增明细（需要时新增汇总），并把明细的金额加到汇总上；冲销按规则执行日志删除明细、从汇总减回，
 * 没有明细且度量都为零的汇总随之删除。
 */
public class ModelDataTable {

    private final String summaryEntity;
    private final String detailEntity;
    private final DynamicObjectType summaryType;
    /** 维度字段，按模型维度分录的顺序 */
    private final List<String> dimFields = new ArrayList<>();
    /** 维度id、维度编码（小写）到维度字段 */
    private final Map<Object, String> fieldByDimension = new HashMap<>();
    private final List<String> measures = new ArrayList<>();
    private String orgField;
    private String periodField;
    private boolean dateModel;
    private Long periodId;
    private QFilter[] scope;
    /** 范围内的汇总：id 到维度值和度量值 */
    private final Map<Long, Map<String, Object>> summaries = new LinkedHashMap<>();
    private final Map<String, Long> summaryIdByKey = new HashMap<>();
    private final List<DynamicObject> pendingDetails = new ArrayList<>();
    private final Map<Long, Map<String, BigDecimal>> pendingAmounts = new HashMap<>();
    private final List<Long> createdSummaries = new ArrayList<>();
    private long execLogId;
    private long subExecLogId;
    private long stamp;

    public ModelDataTable(Long modelId) {
        DynamicObject model = PAAnalysisModelHelper.loadAnalysisModel(modelId);
        String tableNumber = model == null ? null : model.getString("tablenumber");
        if (StringUtils.isBlank(tableNumber)) {
            throw new KDBizException(ResManager.loadKDString("模型没有创建数据表，请重新选择。", "ModelDataTable_0", "fi-pa-formplugin"));
        }
        summaryEntity = "pa_" + tableNumber.trim();
        detailEntity = summaryEntity + "_detail";
        summaryType = EntityMetadataCache.getDataEntityType(summaryEntity);
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            String field = row.getString("field_name");
            DynamicObject dimension = row.getDynamicObject("dimension");
            dimFields.add(field);
            fieldByDimension.put(dimension.getPkValue(), field);
            fieldByDimension.put(dimension.getString("number").toLowerCase(), field);
            if (DimensionNecessityEnum.ORG.getCode().equals(row.getString("necessity_dim"))) {
                orgField = field;
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(row.getString("necessity_dim"))) {
                periodField = field;
                dateModel = DimensionTypeEnum.DATE == DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            }
        }
        model.getDynamicObjectCollection("measure_entry").forEach(row -> measures.add(row.getDynamicObject("measure").getString("number")));
    }

    /**
     * 加载一个组织的汇总：期间类模型限于该期间（没有期间时不加载），日期类模型限于 [start, end)
     */
    public void load(Long orgId, Long periodId, Date start, Date end) {
        this.periodId = periodId;
        List<QFilter> filters = new ArrayList<>();
        if (orgField != null) {
            filters.add(new QFilter(orgField, "=", orgId));
        }
        if (periodField != null && dateModel) {
            if (start != null) {
                filters.add(new QFilter(periodField, ">=", start));
            }
            if (end != null) {
                filters.add(new QFilter(periodField, "<", end));
            }
        } else if (periodField != null) {
            filters.add(new QFilter(periodField, "=", periodId == null ? 0L : periodId));
        }
        scope = filters.toArray(new QFilter[0]);
        reload();
    }

    private void reload() {
        summaries.clear();
        summaryIdByKey.clear();
        String fields = "id," + String.join(",", dimFields) + "," + String.join(",", measures);
        for (DynamicObject row : QueryServiceHelper.query(summaryEntity, fields, scope)) {
            Map<String, Object> values = new HashMap<>();
            dimFields.forEach(f -> values.put(f, toValue(f, row.get(f))));
            measures.forEach(m -> values.put(m, row.getBigDecimal(m)));
            summaries.put(row.getLong("id"), values);
            summaryIdByKey.put(key(values), row.getLong("id"));
        }
    }

    /** 此后写入的明细属于该执行日志、规则执行日志和时间戳 */
    public void beginRun(long execLogId, long subExecLogId, long stamp) {
        this.execLogId = execLogId;
        this.subExecLogId = subExecLogId;
        this.stamp = stamp;
    }

    /**
     * 在维度值对应的汇总（没有时新建）下新增一条明细，并把金额计入汇总
     * @param sourceSummaryId 分摊或派生的来源汇总，源数据和调整为0
     */
    public void addDetail(Map<String, Object> dims, Map<String, BigDecimal> amounts, DataStatusEnum status, long sourceSummaryId) {
        Long summaryId = summaryOf(dims);
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailEntity);
        dimFields.forEach(f -> detail.set(f, isEmpty(f, dims.get(f)) ? null : dims.get(f)));
        measures.forEach(m -> detail.set(m, amounts.getOrDefault(m, BigDecimal.ZERO)));
        detail.set("summaryid", summaryId);
        detail.set("sourcesummaryid", sourceSummaryId);
        detail.set("datastatus", String.valueOf(status.getCode()));
        detail.set("subexeclogid", subExecLogId);
        detail.set("execlogid", execLogId);
        detail.set("datestamp", stamp);
        pendingDetails.add(detail);
        Map<String, Object> values = summaries.get(summaryId);
        Map<String, BigDecimal> pending = pendingAmounts.computeIfAbsent(summaryId, k -> new HashMap<>());
        amounts.forEach((m, a) -> {
            values.put(m, ((BigDecimal) values.get(m)).add(a));
            pending.merge(m, a, BigDecimal::add);
        });
    }

    private Long summaryOf(Map<String, Object> dims) {
        Long id = summaryIdByKey.get(key(dims));
        if (id == null) {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(summaryEntity);
            Map<String, Object> values = new HashMap<>();
            dimFields.forEach(f -> values.put(f, dims.get(f)));
            dimFields.forEach(f -> summary.set(f, isEmpty(f, dims.get(f)) ? null : dims.get(f)));
            measures.forEach(m -> summary.set(m, BigDecimal.ZERO));
            BusinessDataWriter.save(summaryType, new DynamicObject[] {summary});
            id = (Long) summary.getPkValue();
            measures.forEach(m -> values.put(m, BigDecimal.ZERO));
            summaries.put(id, values);
            summaryIdByKey.put(key(dims), id);
            createdSummaries.add(id);
        }
        return id;
    }

    /** 保存新增的明细和汇总金额 */
    public void commit() {
        BusinessDataWriter.save(EntityMetadataCache.getDataEntityType(detailEntity), pendingDetails.toArray(new DynamicObject[0]));
        updateSummaries(pendingAmounts);
        pendingDetails.clear();
        pendingAmounts.clear();
        createdSummaries.clear();
    }

    /** 放弃未保存的明细，删除其间新建的汇总 */
    public void rollback() {
        if (!createdSummaries.isEmpty()) {
            DeleteServiceHelper.delete(summaryEntity, new QFilter("id", "in", createdSummaries).toArray());
        }
        pendingDetails.clear();
        pendingAmounts.clear();
        createdSummaries.clear();
        reload();
    }

    /**
     * 删除这些规则执行写入的明细，并从所属汇总减回
     * @param subExecLogIds 规则执行日志id
     */
    public void deleteRuns(Collection<Long> subExecLogIds) {
        QFilter[] filter = new QFilter("subexeclogid", "in", subExecLogIds).toArray();
        Map<Long, Map<String, BigDecimal>> amounts = new HashMap<>();
        for (DynamicObject detail : QueryServiceHelper.query(detailEntity, "summaryid," + String.join(",", measures), filter)) {
            Map<String, BigDecimal> sum = amounts.computeIfAbsent(detail.getLong("summaryid"), k -> new HashMap<>());
            measures.forEach(m -> sum.merge(m, detail.getBigDecimal(m).negate(), BigDecimal::add));
        }
        DeleteServiceHelper.delete(detailEntity, filter);
        updateSummaries(amounts);
    }

    private void updateSummaries(Map<Long, Map<String, BigDecimal>> amounts) {
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : amounts.entrySet()) {
            DynamicObject summary = BusinessDataServiceHelper.loadSingle(entry.getKey(), summaryEntity);
            entry.getValue().forEach((m, a) -> summary.set(m, summary.getBigDecimal(m).add(a)));
            boolean empty = measures.stream().allMatch(m -> summary.getBigDecimal(m).signum() == 0)
                    && !QueryServiceHelper.exists(detailEntity, new QFilter("summaryid", "=", entry.getKey()).toArray());
            if (empty) {
                DeleteServiceHelper.delete(summaryEntity, new QFilter("id", "=", entry.getKey()).toArray());
            } else {
                BusinessDataWriter.save(summaryType, new DynamicObject[] {summary});
            }
        }
    }

    /** 范围内汇总的快照：id 到维度值和度量值 */
    public Map<Long, Map<String, Object>> getSummaries() {
        Map<Long, Map<String, Object>> copy = new LinkedHashMap<>();
        summaries.forEach((id, values) -> copy.put(id, new HashMap<>(values)));
        return copy;
    }

    /** 范围内满足条件的汇总id */
    public Set<Long> summaryIds(QFilter filter) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(scope));
        filters.add(filter);
        return QueryServiceHelper.query(summaryEntity, "id", filters.toArray(new QFilter[0])).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 由数据行（如调整单的行）取维度值：组织取 orgId，期间类模型的期间取加载时的期间
     */
    public Map<String, Object> dimsOf(DynamicObject row, Long orgId) {
        Map<String, Object> dims = new HashMap<>();
        dimFields.forEach(f -> dims.put(f, toValue(f, row.get(f))));
        if (orgField != null) {
            dims.put(orgField, orgId);
        }
        if (periodField != null && !dateModel) {
            dims.put(periodField, periodId);
        }
        return dims;
    }

    /** 字段的值：基础资料维度为 id（空为0），日期维度为日期，其余为原值 */
    public Object toValue(String field, Object value) {
        if (summaryType.getProperty(field) instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            return value instanceof Number ? ((Number) value).longValue()
                    : StringUtils.isBlank(value) ? 0L : Long.valueOf(value.toString().trim());
        }
        if (field.equals(periodField) && dateModel && value instanceof String) {
            return IDataDateUtil.stringToDate((String) value, IDataDateUtil.DATE_PATTERN);
        }
        return value;
    }

    /** 字段值的文本，空值为空串 */
    public String text(String field, Object value) {
        if (isEmpty(field, value)) {
            return "";
        }
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString().trim();
    }

    private boolean isEmpty(String field, Object value) {
        return value == null || StringUtils.isBlank(value) || value instanceof Long && (Long) value == 0L
                && summaryType.getProperty(field) instanceof BasedataProp;
    }

    /** 维度值组成的键 */
    public String key(Map<String, Object> dims) {
        return dimFields.stream().map(f -> text(f, dims.get(f))).collect(Collectors.joining("\u0001"));
    }

    /** 维度在模型中的字段，不在模型中时为null */
    public String fieldOf(DynamicObject dimension) {
        return dimension == null ? null : fieldByDimension.get(dimension.getPkValue());
    }

    /** 编码（不区分大小写）对应的维度字段，不在模型中时为null */
    public String fieldOfNumber(String dimensionNumber) {
        return fieldByDimension.get(dimensionNumber.toLowerCase());
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** 加载时的期间，日期类模型为null */
    public Long getPeriodId() {
        return dateModel ? null : periodId;
    }
}
