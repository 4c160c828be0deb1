/*
 * Static helpers that read the period, org and account necessity dimensions of a cached analysis
 * model and turn them into what report filters need: the dimension type, a per-necessity
 * transformed value, and the base data entity plus F7 filters a dimension takes its values from.
 * All model lookups go through PAAnalysisModelHelper's cache.
 */
package kd.fi.pa.formplugin.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * 报表按分析模型的必要性维度构造过滤控件
 */
public class DimensionDyUtil {

    private DimensionDyUtil() {
    }

    /**
     * 模型中该必要性维度的类型
     * @param modelId 模型id
     * @param necessity 必要性
     * @return 维度类型，没有时为null
     */
    public static DimensionTypeEnum getDimensionTypeFromNess(Long modelId, DimensionNecessityEnum necessity) {
        return FormPluginUtil.getDimensionTypeEnumByModelAndDim(PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId),
                necessity.getCode());
    }

    /**
     * 同 {@link #getDimensionTypeFromNess(Long, DimensionNecessityEnum)}
     */
    public static DimensionTypeEnum getDimensionTypeCodeFromNess(Long modelId, DimensionNecessityEnum necessity) {
        return getDimensionTypeFromNess(modelId, necessity);
    }

    /**
     * 对每个必要性取模型中的维度并转换，模型没有该维度时值为null
     * @param modelId 模型id
     * @param fn 维度（pa_dimension）的转换
     * @return 必要性到转换结果
     */
    public static <T> Map<DimensionNecessityEnum, T> loopDoDimensionNecessity(Long modelId, Function<DynamicObject, T> fn) {
        // The model is loaded once and reused for all three necessities.
        DynamicObject model = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        // An EnumMap iterates in declaration order: period, org, account.
        Map<DimensionNecessityEnum, T> result = new EnumMap<>(DimensionNecessityEnum.class);
        for (DimensionNecessityEnum necessity : DimensionNecessityEnum.values()) {
            DynamicObject dimension = PAAnalysisModelHelper.getNecessityDimension(model, necessity.getCode());
            // Every necessity gets a key, so a missing dimension shows as a null value rather than
            // an absent key, and fn is never called with null.
            result.put(necessity, dimension == null ? null : fn.apply(dimension));
        }
        return result;
    }

    /**
     * 维度取值的基础资料实体及其F7过滤：辅助资料按维度的辅助资料分组 assistantsource，其余按维度的分类过滤
     * @param dimension 维度
     * @return t1 实体编号，t2 过滤条件；维度不取值于基础资料时为null
     */
    public static Tuple2<String, QFilter[]> getDimensionSourceNumberFromDimension(DynamicObject dimension) {
        String entity = FormPluginUtil.getBaseEntityIdByDimension(dimension);
        // No entity means the dimension's values are not base data, so there is nothing to select
        // in an F7.
        if (entity == null) {
            return null;
        }
        QFilter filter = FormPluginUtil.getBaseQFilterByDimension(dimension);
        // A missing filter becomes an empty array, so t2 is never null.
        return new Tuple2<>(entity, filter == null ? new QFilter[0] : filter.toArray());
    }
}
