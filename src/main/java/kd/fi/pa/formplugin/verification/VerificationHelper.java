/*
 * Maps an analysis model id to the entity number of its data table by reading the model's
 * tablenumber.
 */
package kd.fi.pa.formplugin.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取值条件校验
 */
public class VerificationHelper {

    private VerificationHelper() {
    }

    /**
     * 分析模型数据表的实体编号："pa_" + 数据表编号，模型没有数据表时只返回 "pa_"
     * @param modelId 模型id
     * @return 实体编号
     */
    public static String getEntityNumber(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber",
                new QFilter("id", "=", modelId).toArray());
        String tableNumber = row == null ? null : row.getString("tablenumber");
        // Surrounding spaces are trimmed, so " abc " gives "pa_abc"; a missing model behaves like
        // an empty table number.
        return "pa_" + (tableNumber == null ? "" : tableNumber.trim());
    }
}
