/*
 * Reads analysis models (pa_analysismodel) and their dimension entries, and pages or counts rows
 * of a model's data entity. getNecessityDimension is the lookup that FormPluginUtil and the rule
 * executor build on. queryModelSumPage turns raw query rows into grid data, replacing reference
 * columns with loaded objects.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * 分析模型帮助类
 */
public class PAAnalysisModelHelper {

    public static final String ENTITY_ANALYSIS_MODEL = "pa_analysismodel";

    private PAAnalysisModelHelper() {
    }

    /**
     * 加载完整的分析模型（含维度分录 dimension_entry 和度量分录 measure_entry）
     * @param modelId 模型id
     * @return 分析模型
     */
    public static DynamicObject loadAnalysisModel(Object modelId) {
        // Both loaders go through the platform cache with the same entity, differing only in the
        // id type they accept.
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, ENTITY_ANALYSIS_MODEL);
    }

    /**
     * 从缓存加载分析模型
     * @param modelId 模型id
     * @return 分析模型
     */
    public static DynamicObject loadAnalysisModelFromCache(Long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, ENTITY_ANALYSIS_MODEL);
    }

    /** 模型中该必要性编码的维度（pa_dimension），模型为null或没有该维度时为null */
    public static DynamicObject getNecessityDimension(DynamicObject model, String necessityCode) {
        if (model == null) {
            return null;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            // necessityCode must not be null, as it is the receiver of equals; the first entry row
            // with that code wins.
            if (necessityCode.equals(row.getString("necessity_dim"))) {
                return row.getDynamicObject("dimension");
            }
        }
        return null;
    }

    /**
     * 分页查询模型汇总数据（按 id 排序），每行按 columns 的顺序返回 columns.length 个值：
     * 第 i 个值取查询字段 fields 的第 i 个，引用列为加载的基础资料
     * @param columns 分录列定义，[1] 为字段标识
     * @param entityNumber 模型数据实体
     * @param fields 查询字段
     * @param filters 过滤条件
     * @param pageIndex 页号，从0开始
     * @param pageSize 每页行数
     * @return 行数据
     */
    public static Object[][] queryModelSumPage(String[][] columns, String entityNumber, String fields, QFilter[] filters,
            int pageIndex, int pageSize) {
        // Fetches every row up to the end of the requested page and slices the page out in memory:
        // pageIndex 2, pageSize 10 reads at most 30 rows; with 25 returned, start is 20 and the
        // page holds rows 20 to 24, and with 15 returned start is clamped to 15, giving an empty
        // page.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, fields, filters, "id", (pageIndex + 1) * pageSize);
        int start = Math.min(pageIndex * pageSize, rows.size());
        Object[][] data = new Object[rows.size() - start][columns.length];
        for (int i = 0; i < columns.length; i++) {
            for (int r = 0; r < data.length; r++) {
                // Values are taken by position, so fields must list the columns in the same order
                // as columns.
                data[r][i] = rows.get(start + r).get(i);
            }
            // 引用列（"1" 基础资料、"2" 辅助资料）查出的是 id，换成 column[3] 实体的数据
            if ("1".equals(columns[i][0]) || "2".equals(columns[i][0])) {
                List<Object> ids = new ArrayList<>(data.length);
                for (Object[] row : data) {
                    ids.add(row[i]);
                }
                // One batch load per reference column; ids not found map to null in the output.
                Map<Object, DynamicObject> refMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), columns[i][3]);
                for (Object[] row : data) {
                    row[i] = refMap.get(row[i]);
                }
            }
        }
        return data;
    }

    /**
     * 模型汇总数据的总行数
     * @param entityNumber 模型数据实体
     * @param filters 过滤条件
     * @return 行数
     */
    public static int countModelSum(String entityNumber, QFilter[] filters) {
        // Counts by loading all matching ids, so the cost grows with the row count.
        return QueryServiceHelper.query(entityNumber, "id", filters).size();
    }

    /**
     * 查询模型中必要性为期间的维度：返回平铺的查询行，键为
     * dimension_entry.dimension.group、dimension_entry.dimension.dimensiontype、dimension_entry.dimension.dimensionsource
     * @param modelId 模型id
     * @return 查询行，模型没有期间维度时为null
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long modelId) {
        QFilter filter = new QFilter("id", "=", modelId)
                .and(new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode()));
        // Filtering on the entry field restricts the joined row to the period dimension entry, so
        // the flat result describes that dimension.
        return QueryServiceHelper.queryOne(ENTITY_ANALYSIS_MODEL,
                "dimension_entry.dimension.group,dimension_entry.dimension.dimensiontype,dimension_entry.dimension.dimensionsource",
                filter.toArray());
    }

    /**
     * 是否新版模型（不校验数据表）：模型存在，有维度，且每个维度分录都指定了数据字段 field_name
     * （新版模型的数据按 field_name 存放，旧版模型的维度没有数据字段）
     * @param modelId 模型id
     * @return 新版返回true
     */
    public static boolean isModelNewVersionIgnoreTableNumber(Long modelId) {
        DynamicObject model = modelId == null ? null : loadAnalysisModel(modelId);
        // A missing model or one with no dimension entries counts as old. For example, a model
        // with three entries where one has a blank field_name returns false, and only all three
        // filled returns true.
        if (model == null || model.getDynamicObjectCollection("dimension_entry").isEmpty()) {
            return false;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            if (StringUtils.isBlank(row.getString("field_name"))) {
                return false;
            }
        }
        return true;
    }
}
