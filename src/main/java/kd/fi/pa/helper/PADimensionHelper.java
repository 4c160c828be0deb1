/*
 * Loads pa_dimension records defensively and builds the classification filter applied to a
 * dimension's values.
 */
package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度帮助类
 */
public class PADimensionHelper {

    public static final String ENTITY_DIMENSION = "pa_dimension";

    private PADimensionHelper() {
    }

    /**
     * 加载维度
     * @param dimensionId 维度id，可为null或0
     * @return 维度，id为空或维度不存在时返回null
     */
    public static DynamicObject loadDimension(Object dimensionId) {
        // Null, blank and "0" ids are treated as unset and return null without querying.
        if (dimensionId == null || StringUtils.isBlank(dimensionId.toString()) || "0".equals(dimensionId.toString())) {
            return null;
        }
        // The existence check runs first so an unknown id yields null instead of being passed to
        // the cache loader.
        if (!QueryServiceHelper.exists(ENTITY_DIMENSION, new QFilter[] {new QFilter("id", "=", dimensionId)})) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, ENTITY_DIMENSION);
    }

    /**
     * 维度的分类过滤：维度设置了分类字段 typefield 时，取值限定为 typefield = 分组 group
     * @param dimension 维度
     * @return 过滤条件，没有时返回null
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        String typeField = dimension.getString("typefield");
        if (StringUtils.isBlank(typeField)) {
            return null;
        }
        // typefield names the field on the value entity; for example typefield "group" and
        // group_id 5 produce group = 5.
        return new QFilter(typeField, "=", dimension.get("group_id"));
    }
}
