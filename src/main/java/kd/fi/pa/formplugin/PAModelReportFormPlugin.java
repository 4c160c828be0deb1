/*
 * Ties a report's filters to the selected analysis model. The parent class receives the field keys
 * for model, org, account, period and date range, and this class supplies the model id, F7
 * filtering, default values and query validation. F7 filters arrive as a map keyed by field. Org
 * and period default to the lowest-numbered record, and verifyQuery requires a model and a period
 * value before adding the period filter on the model's period dimension field.
 */
package kd.fi.pa.formplugin;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;

/**
 * 按分析模型动态过滤的报表：选择模型后，组织、科目、期间取模型维度的基础资料，
 * 期间维度为日期类型时按日期范围过滤
 */
public class PAModelReportFormPlugin extends PAReportDynFieldClass {

    public PAModelReportFormPlugin() {
        // The keys are this form's fields for model, org, account, period and date range, passed
        // in that order.
        super("model", "org", "account", "period", "daterange");
    }

    @Override
    public Long getModelPkID() {
        Long modelId = (Long) getModel().getValue("model_id");
        // Zero is treated like empty, so an unset model and a cleared model both read as no model.
        return modelId == null || modelId == 0L ? null : modelId;
    }

    /**
     * F7按模型维度缓存的过滤条件显示，未选模型时提示并取消
     */
    @Override
    public void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt) {
        // Without a model there are no dimension filters to apply, so the F7 is cancelled.
        if (getModelPkID() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PAModelReportFormPlugin_0", "fi-pa-formplugin"));
            evt.setCancel(true);
            return;
        }
        QFilter[] filters = map.get(fieldKey);
        // A field without cached filters opens its list unfiltered.
        if (filters != null) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        }
    }

    /**
     * 组织、期间的缺省值：F7中编码最小的一条
     */
    @Override
    public IDefaultValueSet getIDefaultValueSet() {
        return new IDefaultValueSet() {
            @Override
            public Object orgDefaultSet(String entity, QFilter[] f7Filters) {
                return first(entity, f7Filters);
            }

            @Override
            public Object periodDefaultSet(String entity, QFilter[] f7Filters) {
                return first(entity, f7Filters);
            }
        };
    }

    private static Object first(String entity, QFilter[] filters) {
        // Orders by number and fetches one row, so the default is the smallest-numbered record the
        // F7 filters allow, or null when none match.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id", filters, "number", 1);
        return rows.isEmpty() ? null : rows.get(0).get("id");
    }

    /**
     * 查询前须选择模型，以及期间或日期范围；查询带上期间或日期范围的过滤条件（periodfilter，按模型期间维度的数据字段）
     * 及其显示文本（periodtext），各一个
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String name = ResManager.loadKDString("分析模型", "PAModelReportFormPlugin_1", "fi-pa-formplugin");
        if (getModelPkID() != null) {
            AbstractPeriod<?> period = getCurrentDimensionType();
            // A null value means neither a period nor a date range has been filled in.
            if (period.getValue() != null) {
                // 刷新再次执行上次的查询，保留其已有的期间过滤条件
                if (queryParam.getFilter().getFilterItem("periodfilter") == null) {
                    // Reads the field name of the model's period-necessity dimension row, which is
                    // the data field the period filter is built on.
                    DynamicObject entry = QueryServiceHelper.queryOne("pa_analysismodel", "dimension_entry.field_name", new QFilter("id", "=", getModelPkID())
                            .and("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode()).toArray());
                    // The filter and its display text are always added as a pair, so checking for
                    // periodfilter alone is enough.
                    queryParam.getFilter().addFilterItem("periodfilter", period.getQFilter(entry.getString("dimension_entry.field_name")), null);
                    queryParam.getFilter().addFilterItem("periodtext", period.getQFilterShowMessage(), null);
                }
                return true;
            }
            // With a model but no period value, the tip names the missing period or date range
            // control instead of the model.
            name = period.getControlName();
        }
        getView().showTipNotification(String.format(
                ResManager.loadKDString("请选择过滤条件:%s。", "PAModelReportFormPlugin_2", "fi-pa-formplugin"), name));
        // Returning false stops the query from running.
        return false;
    }
}
