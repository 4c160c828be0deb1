/*
 * Report form plugin that checks the query filters before a report runs and keeps the analysis
 * system, analysis model, report definition and period fields consistent with one another. When
 * one of these values changes, propertyChanged either clears a dependent field whose record
 * belongs to another system or model, or fills the parent fields from the chosen record;
 * needToChange does the id comparison. registerListener hooks beforeF7Select onto the model,
 * report definition and period pickers, which then narrow each list to what is already chosen on
 * the form. All handlers share state only through the form's data model.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PaIncomeReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    public static final String ANALYSISMODEL = "analysismodel";
    public static final String FI_PA_FORMPLUGIN = "fi-pa-formplugin";
    public static final String ANALYSIS_SYSTEM = "analysis_system";
    /**
     * Display names for the filter items that must be filled before a query; verifyQuery reports
     * only these three keys by name.
     */
    private static Map<String, String> numberMapName = new HashMap<>(5);

    static {
        numberMapName.put("income", ResManager.loadKDString("报表定义","PaIncomeReportPlugin_0", FI_PA_FORMPLUGIN));
        numberMapName.put("org", ResManager.loadKDString("组织","PaIncomeReportPlugin_1", FI_PA_FORMPLUGIN));
        numberMapName.put("period", ResManager.loadKDString("期间","PaIncomeReportPlugin_2", FI_PA_FORMPLUGIN));
    }

    protected static final String PERIOD = "period";
    protected static final String PERIODTYPE = "periodtype";

    public static final String INCOME = "income";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        if (CollectionUtils.isEmpty(filterItems)){
            this.getView().showTipNotification(ResManager.loadKDString("请先进行查询操作。","PaIncomeReportPlugin_3", FI_PA_FORMPLUGIN));
            return false;
        }
        List<String> collect = filterItems.stream().filter(p -> p.getValue() == null).map(p -> numberMapName.get(p.getPropName())).filter(Objects::nonNull).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)){
            //没有空值
            FilterItemInfo filterItem = queryParam.getFilter().getFilterItem(ANALYSISMODEL);
            DynamicObject dynamicObject = (DynamicObject)filterItem.getValue();
            // A cleared model is asked for like the required filters above.
            if (dynamicObject == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择过滤条件:%s。","PaIncomeReportPlugin_5", FI_PA_FORMPLUGIN), ResManager.loadKDString("分析模型","PaIncomeReportPlugin_6", FI_PA_FORMPLUGIN)));
                return false;
            }
            // A model without a table number is rejected even when all filters are filled.
            if (StringUtils.isEmpty(dynamicObject.getString("tablenumber"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。","PaIncomeReportPlugin_4", FI_PA_FORMPLUGIN));
                return false;
            }
            return true;
        } else {
            String join = StringUtils.join(collect, ",");
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择过滤条件:%s。","PaIncomeReportPlugin_5", FI_PA_FORMPLUGIN), join));
            return false;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so a multi-row change is handled by its
        // first row alone.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (name) {
            case ANALYSIS_SYSTEM:
                //更改计量体系值后，清空不属于该计量体系的计量模型。
                if (newValue != null) {
                    DynamicObject analysisSystem = (DynamicObject) newValue;
                    // Clears the selected model when the model's own analysis_system differs from
                    // the newly chosen system; a null new value leaves both fields as they are.
                    if (needToChange(analysisSystem, ANALYSISMODEL, ANALYSIS_SYSTEM)) {
                        getModel().setValue(ANALYSISMODEL, null);
                    }
                }
                //更改计量体系值后，取消原有值 报表定义 填充。
                if (newValue != null) {
                    DynamicObject analysisSystem = (DynamicObject) newValue;
                    // Same check for the report definition, whose analysis_system reference is
                    // compared with the new system.
                    if (this.needToChange(analysisSystem, INCOME, ANALYSIS_SYSTEM)) {
                        getModel().setValue(INCOME, null);
                    }
                }
                break;
            case ANALYSISMODEL:
                //更改模型后，计量体系自动带出模型对应的体系。
                if (newValue != null) {
                    // Setting the system from the model can run the ANALYSIS_SYSTEM branch again;
                    // since the model's system now matches, that branch keeps the model.
                    getModel().setValue(ANALYSIS_SYSTEM, ((DynamicObject) newValue).getLong("analysis_system_id"));
                }
                //更改计量模型后，报表定义内容清空。
                if (newValue != null) {
                    DynamicObject analysisModel = (DynamicObject) newValue;
                    // Leaves the switch when the report definition already points to this model;
                    // otherwise the definition is cleared.
                    if (!needToChange(analysisModel, INCOME, ANALYSISMODEL)) break;
                    getModel().setValue(INCOME, null);
                }
                break;
            case INCOME:
                //更改报表定义后，计量体系值取pa_income_rpt中的计量体系，计量模型值也取pa_income_rpt中的计量模型。
                if (newValue != null) {
                    // System is set before model, so the model is then checked against a system
                    // that already matches the definition.
                    getModel().setValue(ANALYSIS_SYSTEM, ((DynamicObject) newValue).getLong("analysis_system_id"));
                    getModel().setValue(ANALYSISMODEL, ((DynamicObject) newValue).getLong("analysismodel_id"));
                }
                break;

            case PERIODTYPE:
                // Period is cleared because the period picker is filtered by period type.
                getModel().setValue(PERIOD, null);
                break;
        }
    }

    /**
     * Returns true when the value held in field bs points, through its bsEntity reference, to a
     * record whose id differs from selected. An empty bs field returns false, so there is
     * nothing to clear.
     */
    private boolean needToChange(@NotNull DynamicObject selected, @NotNull String bs, @NotNull String bsEntity) {
        DynamicObject queryCurr = (DynamicObject) getModel().getValue(bs);
        if (queryCurr == null) {
            return false;
        }
        DynamicObject referenced = queryCurr.getDynamicObject(bsEntity);
        long id = referenced.getLong("id");
        // Example: selected id 10 and the held record's reference id 12 give true, and the caller
        // clears field bs.
        return selected.getLong("id") != id;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these keys must be a BasedataEdit control on the form, or the cast fails.
        BasedataEdit analysisModelEdit = (BasedataEdit) this.getView().getControl(ANALYSISMODEL);
        analysisModelEdit.addBeforeF7SelectListener(this);

        BasedataEdit income = (BasedataEdit) this.getView().getControl(INCOME);
        income.addBeforeF7SelectListener(this);

        BasedataEdit period = (BasedataEdit) this.getView().getControl(PERIOD);
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            //模型基础资料添加过滤
            case ANALYSISMODEL:
                // The model list is filtered on its analysis_system property using the system
                // currently on the form.
                selectAnalysismodel(evt, ANALYSIS_SYSTEM);
                break;
            case INCOME:
                selectIncome(evt);
                break;
            case PERIOD:
                selectPeriod(evt);
                break;
            default:
        }
    }

    private void selectPeriod(BeforeF7SelectEvent evt) {
        DynamicObject periodType = (DynamicObject)this.getModel().getValue(PERIODTYPE);
        if (periodType != null) {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // With no period type chosen, the period list is left unfiltered.
            showParameter.getListFilterParameter().setFilter(new QFilter(PERIODTYPE, QCP.equals, periodType.getPkValue()));
        }
    }

    private void selectAnalysismodel(BeforeF7SelectEvent evt, String filterName) {
        DynamicObject analysisSystem = (DynamicObject) this.getModel().getValue(ANALYSIS_SYSTEM);
        if (analysisSystem != null) {
            long id = analysisSystem.getLong("id");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Filters the list on property filterName equal to the chosen system's id; with no
            // system chosen the list is unfiltered.
            showParameter.getListFilterParameter().setFilter(new QFilter(filterName, QCP.equals, id));
        }
    }

    private void selectIncome(BeforeF7SelectEvent evt) {
        DynamicObject analysisSystem = (DynamicObject) this.getModel().getValue(ANALYSIS_SYSTEM);
        DynamicObject analysismodel = (DynamicObject) this.getModel().getValue(ANALYSISMODEL);
        QFilter q = null;
        if (analysisSystem != null){
            q = new QFilter(ANALYSIS_SYSTEM, QCP.equals, analysisSystem.getLong("id"));
        }
        if (analysismodel != null){
            // When a model is chosen, its filter replaces the system filter instead of being
            // combined with it.
            q = new QFilter(ANALYSISMODEL, QCP.equals, analysismodel.getLong("id"));
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // With neither field set, q stays null and is passed on as is.
        showParameter.getListFilterParameter().setFilter(q);
    }

}
