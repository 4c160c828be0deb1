/*
 * Builds the tip shown when an analysis model is old-style, returning an empty string when no tip
 * is needed, so callers can test the result for emptiness.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * 校验提示
 */
public class ValidatorTipsUtil {

    private ValidatorTipsUtil() {
    }

    /**
     * 校验模型是否为新版：新版模型的每个维度都指定了数据字段（见
     * {@link PAAnalysisModelHelper#isModelNewVersionIgnoreTableNumber(Long)}），并已创建数据表 tablenumber
     * @param modelId 模型id
     * @return 不是新版时的提示，是新版或未指定模型时为空
     */
    public static String isModelNewVersion(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter("id", "=", modelId).toArray());
        // Both checks must pass: the model row must have a non-blank tablenumber and every
        // dimension entry must have a data field; a missing row falls through to the tip.
        if (row != null && StringUtils.isNotBlank(row.getString("tablenumber"))
                && PAAnalysisModelHelper.isModelNewVersionIgnoreTableNumber(modelId)) {
            return "";
        }
        return ResManager.loadKDString("该分析模型为旧版模型（维度未指定数据字段或未创建数据表），请先升级模型。",
                "ValidatorTipsUtil_0", "fi-pa-formplugin");
    }
}
