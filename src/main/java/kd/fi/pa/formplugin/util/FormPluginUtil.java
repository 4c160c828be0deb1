/*
 * Resolves, for an analysis model, the dimension bound to a necessity code through
 * PAAnalysisModelHelper.getNecessityDimension. From that dimension it derives the dimension type,
 * the base data entity its values come from, and the query filter on those values. processDateDim
 * uses the period dimension's type to switch the form between a date range and a start period. The
 * period checks use the entity id to decide whether period status applies before asking
 * PeriodServiceHelper. All methods are static and keep no state.
 */
package kd.fi.pa.formplugin.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 表单插件公共方法：按必要性取分析模型的维度
 */
public class FormPluginUtil {

    private FormPluginUtil() {
    }

    /**
     * 模型中该必要性维度的类型
     * @param model 分析模型，可为null
     * @param necessityCode 必要性编码
     * @return 维度类型，模型为null或没有该维度时为null
     */
    public static DimensionTypeEnum getDimensionTypeEnumByModelAndDim(DynamicObject model, String necessityCode) {
        DynamicObject dimension = PAAnalysisModelHelper.getNecessityDimension(model, necessityCode);
        // The type is read from the dimension's dimensiontype code; a model without a dimension
        // for that code yields null rather than an exception.
        return dimension == null ? null : DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
    }

    /**
     * 模型中该必要性维度取值的基础资料实体，如 bd_period
     * @param model 分析模型
     * @param necessityCode 必要性编码
     * @return 实体编号，没有时为null或空
     */
    public static String getBaseEntityId(DynamicObject model, String necessityCode) {
        return getBaseEntityIdByDimension(PAAnalysisModelHelper.getNecessityDimension(model, necessityCode));
    }

    /**
     * 维度取值的基础资料实体：基础资料类型取维度来源 dimensionsource（主键即实体编号），
     * 辅助资料类型为 bos_assistantdata_detail，期间类型为 bd_period，其余类型（日期、其他、枚举）没有
     * @param dimension 维度，可为null
     * @return 实体编号，没有时为null
     */
    public static String getBaseEntityIdByDimension(DynamicObject dimension) {
        DimensionTypeEnum type = dimension == null ? null : DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        if (type == DimensionTypeEnum.DATABASE) {
            // dimensionsource_id holds the source entity's primary key, which is the entity number
            // itself; an unset reference reads as null or "0", and both map to null.
            Object source = dimension.get("dimensionsource_id");
            return source == null || "0".equals(source.toString()) ? null : source.toString();
        }
        if (type == DimensionTypeEnum.ASSISTANTDATA) {
            return "bos_assistantdata_detail";
        }
        // Any other type, including DATE, and a null dimension fall through to null.
        return type == DimensionTypeEnum.PERIOD ? "bd_period" : null;
    }

    /**
     * 模型中该必要性维度取值的过滤：辅助资料类型按维度的辅助资料类别 assistantsource 过滤 group，
     * 其余按维度的分类过滤，没有分类时为恒真条件
     * @param model 分析模型
     * @param necessityCode 必要性编码
     * @return 过滤条件，模型没有该维度时为null
     */
    public static QFilter getBaseQFilter(DynamicObject model, String necessityCode) {
        DynamicObject dimension = PAAnalysisModelHelper.getNecessityDimension(model, necessityCode);
        if (dimension == null) {
            return null;
        }
        QFilter filter = getBaseQFilterByDimension(dimension);
        // A present dimension with no classification gets the always-true "1 = 1" filter, so a
        // null result here only ever means the model lacks the dimension.
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }

    /** 维度取值的过滤：辅助资料按辅助资料类别 assistantsource 过滤 group，其余按维度的分类过滤，没有分类时为null */
    public static QFilter getBaseQFilterByDimension(DynamicObject dimension) {
        // dimension must not be null, since its dimensiontype is read first; getBaseQFilter checks
        // this before calling.
        return DimensionTypeEnum.ASSISTANTDATA == DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))
                ? new QFilter("group", "=", dimension.get("assistantsource_id"))
                : PADimensionHelper.getDimensionTypeQFilter(dimension);
    }

    /**
     * 期间维度为日期类型时显示日期范围 daterange，否则显示必录的开始期间 startperiod
     * @param plugin 插件
     * @param model 分析模型
     * @return 是否日期类型
     */
    public static boolean processDateDim(AbstractFormPlugin plugin, DynamicObject model) {
        boolean isDate = DimensionTypeEnum.DATE
                == getDimensionTypeEnumByModelAndDim(model, DimensionNecessityEnum.PERIOD.getCode());
        IFormView view = plugin.getView();
        // The two fields are toggled as a pair: with a DATE period dimension daterange shows and
        // startperiod is hidden and not mandatory; any other type, or a model without a period
        // dimension, shows startperiod as mandatory.
        view.setVisible(isDate, "daterange");
        view.setVisible(!isDate, "startperiod");
        ((BasedataEdit) view.getControl("startperiod")).setMustInput(!isDate);
        return isDate;
    }

    /**
     * 模型是否需要校验期间状态：期间维度取值于基础资料（不是日期类型）的模型按期间控制
     * @param modelId 模型id
     * @return 需要时为true
     */
    public static boolean validatePrePeriodStatus(Long modelId) {
        DynamicObject model = modelId == null ? null : PAAnalysisModelHelper.loadAnalysisModel(modelId);
        // Non-empty only for DATABASE period dimensions with a source, ASSISTANTDATA or PERIOD
        // types; a null modelId loads no model and returns false.
        return StringUtils.isNotEmpty(getBaseEntityId(model, DimensionNecessityEnum.PERIOD.getCode()));
    }

    /**
     * 各组织的各期间是否都已打开
     * @return 都打开时为true
     */
    public static boolean validatePeriodStatus(Long modelId, Set<Long> orgIds, Set<Long> periodIds) {
        return PeriodServiceHelper.batchCheckPeriod(modelId, orgIds, periodIds);
    }

    /**
     * 组织的期间是否已打开
     * @return 打开时为true
     */
    public static boolean validatePeriodStatus(Long modelId, Long orgId, Long periodId) {
        // Wraps the single organisation and period into one-element sets so both overloads share
        // the batch check.
        return validatePeriodStatus(modelId, Collections.singleton(orgId), Collections.singleton(periodId));
    }
}
