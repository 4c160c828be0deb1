/*
 * Runs the edit form for a scheduled execution parameter. It narrows the base-data pickers to
 * records that match the chosen analysis system, model, operation and organizations, and keeps
 * dependent fields consistent as values change. It also blocks saving when the chosen model or
 * selections cannot be scheduled. setTimeFieldAttr and setOperationFieldAttr recompute field
 * visibility and required flags after data binding and again whenever the operation, model, time
 * type or date range changes. Selection is gated in a fixed order: analysis system, then model,
 * then organizations, then business plan or rule.
 */
package kd.fi.pa.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.DateRangeEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.enums.TimeTypeEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PASyncDataParamHelper;

/**
 * Description: 手动/自动调度执行参数 编辑页插件
 */
public class PASyncDataParamEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Control and property keys read through getModel/getControl; the selected base-data ids are
     * read with an "_id" suffix, such as "model_id", instead of these keys.
     */
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_SYSTEM = "system";
    private static final String KEY_MODEL = "model";
    private static final String KEY_ORG = "org";
    private static final String KEY_TIME_TYPE = "timetype";
    private static final String KEY_DATE_RANGE = "daterange";
    private static final String KEY_COUNT = "count";
    private static final String KEY_RANGE = "range";
    private static final String KEY_DATE = "date";
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    private static final String KEY_ACCOUNT_PERIOD = "accountperiod";
    private static final String KEY_ANALYSIS_PERIOD = "analysisperiod";
    private static final String KEY_BUSINESS_PLAN = "businessplan";
    private static final String KEY_BUSINESS_RULE = "businessrule";
    private static final String KEY_PERIOD_OFFSET = "periodoffset";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the data is bound, so the time and operation field states match the loaded
        // record's values.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click handling for the main toolbar; this plugin shows no click handler of its
        // own.
        this.addClickListeners("tbmain");
        BasedataEdit model = (BasedataEdit) this.getControl(KEY_MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit) this.getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit accountPeriod = (BasedataEdit) this.getControl(KEY_ACCOUNT_PERIOD);
        accountPeriod.addBeforeF7SelectListener(this);
        BasedataEdit businessPlan = (BasedataEdit) this.getControl(KEY_BUSINESS_PLAN);
        // The plan and rule pickers get a listener only when the form has those controls; the
        // other three are cast and used without a null check.
        if (businessPlan != null) {
            businessPlan.addBeforeF7SelectListener(this);
        }
        BasedataEdit businessRule = (BasedataEdit) this.getControl(KEY_BUSINESS_RULE);
        if (businessRule != null) {
            businessRule.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 排除在选项范围之外的选项
        String key = evt.getProperty().getName();
        if (StringUtils.equals(KEY_MODEL, key)) {
            Long systemId = (Long) this.getModel().getValue("system_id");
            // A null or 0 id both mean no analysis system is chosen; the picker is cancelled so
            // the model list is never shown without the system filter.
            if (systemId == null || systemId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin"));
                evt.setCancel(true);
                return;
            }
            QFilter idSystemFilter = new QFilter("analysis_system", "=", systemId);
            QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
            // Excludes models whose table number is a single space, alongside the same-system and
            // enabled conditions; the list shows the newest models first.
            QFilter tableFilter = new QFilter("tablenumber", "!=", " ");
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setQFilters(Arrays.asList(idSystemFilter, tableFilter, enableFilter));
            listFilterParameter.setOrderBy("createtime desc");
        }
        if (StringUtils.equals(KEY_ORG, key)) {
            // Passing false checks only the system and model, because organizations are what is
            // being picked here.
            if (!this.validate(false)) {
                evt.setCancel(true);
                return;
            }
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            String operation = (String) this.getModel().getValue(KEY_OPERATION);
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            // Limits organizations to those the user has permission on for the page matching the
            // operation; any other operation leaves the organization list unfiltered.
            switch (executeOperationEnum) {
                case RULE_EXECUTE:
                    QFilter executeOrgIdFilter = new QFilter("id", "in", OrgHelper.getPermOrgSet("pa_businessexecute"));
                    listFilterParameter.setFilter(executeOrgIdFilter);
                    break;
                case FETCH_DATA:
                    QFilter fetchDataOrgIdFilter = new QFilter("id", "in", OrgHelper.getPermOrgSet("pa_dataextracting"));
                    listFilterParameter.setFilter(fetchDataOrgIdFilter);
                    break;
                default:
                    break;
            }
        }
        if (StringUtils.equals(KEY_ACCOUNT_PERIOD, key)) {
            if (!this.validate(false)) {
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long) this.getModel().getValue("model_id");
            // The period picker is filtered by the group of the model's required time dimension.
            // Without that dimension nothing can be filtered, so the picker is refused.
            DynamicObject timeDimension = PAAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            if (timeDimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("该模型不存在必要的（期间/日期）维度。", "PASyncDataParamEditPlugin_1", "fi-pa-formplugin"));
                evt.setCancel(true);
                return;
            }
            Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(periodTypeFilter);
        }
        if (StringUtils.equals(KEY_BUSINESS_PLAN, key)) {
            // Passing true also requires at least one organization, matching the rule that plan
            // and rule are cleared whenever organizations change.
            if (!this.validate(true)) {
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long) this.getModel().getValue("model_id");
            QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(modelFilter);
        }
        if (StringUtils.equals(KEY_BUSINESS_RULE, key)) {
            if (!this.validate(true)) {
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long) this.getModel().getValue("model_id");
            QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(modelFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        // Reads only the first change in the set, which is where the new value used by the
        // plan/rule checks below comes from.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 执行操作
        if (StringUtils.equals(KEY_OPERATION, key)) {
            // Visibility is refreshed before the early return, so plan and rule fields follow the
            // new operation even when no organization is selected.
            this.setOperationFieldAttr();
            String operation = (String) model.getValue(KEY_OPERATION);
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue(KEY_ORG);
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                return;
            }
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            // Collects the selected organization ids. For example, ids {1, 2} under rule execution
            // with permitted orgs {1} fail containsAll and the whole selection is cleared, not
            // just id 2.
            Set<Long> orgIdSet = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            switch (executeOperationEnum) {
                case RULE_EXECUTE:
                    Set<Long> businessExecuteOrgSet = OrgHelper.getPermOrgSet("pa_businessexecute");
                    if (!businessExecuteOrgSet.containsAll(orgIdSet)) {
                        model.setValue(KEY_ORG, null);
                    }
                    break;
                case FETCH_DATA:
                    Set<Long> dataExtractingOrgSet = OrgHelper.getPermOrgSet("pa_dataextracting");
                    if (!dataExtractingOrgSet.containsAll(orgIdSet)) {
                        model.setValue(KEY_ORG, null);
                    }
                    break;
                default:
                    // For any operation other than rule execution or fetching data, a non-empty
                    // organization selection is always cleared.
                    model.setValue(KEY_ORG, null);
                    break;
            }
        }
        // 分析体系
        if (StringUtils.equals(KEY_SYSTEM, key)) {
            // A model belongs to a system, so changing the system drops the model and resets the
            // time type to date.
            model.setValue(KEY_MODEL, null);
            model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
        }
        // 分析模型
        if (StringUtils.equals(KEY_MODEL, key)) {
            // Plan and rule are filtered by model in beforeF7Select, so any earlier choice no
            // longer applies.
            model.setValue(KEY_BUSINESS_PLAN, null);
            model.setValue(KEY_BUSINESS_RULE, null);
            Long modelId = (Long) this.getModel().getValue("model_id");
            if (modelId == null || modelId == 0) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                return;
            }
            // A non-empty message stops the update here, so the time type keeps its previous
            // value.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                this.getView().showTipNotification(modelNewVersionMsg);
                return;
            }
            DynamicObject timeDimension = PAAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            // A model without a required time dimension has no type, and so gets OTHER.
            String dimType = timeDimension == null ? null : timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension == null ? null : timeDimension.getString("dimension_entry.dimension.dimensionsource");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            if (dimensionTypeEnum == null) {
                model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                return;
            }
            // Database, assistant-data and period dimensions all map to the period time type and
            // carry the dimension source into the period base-data field. A date dimension clears
            // that field and sets offset "0".
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    model.setValue(KEY_PERIOD_BASEDATA, "");
                    model.setValue(KEY_PERIOD_OFFSET, "0");
                    break;
                default:
                    model.setValue(KEY_PERIOD_BASEDATA, "0");
                    model.setValue(KEY_PERIOD_OFFSET, "");
                    model.setValue(KEY_TIME_TYPE, TimeTypeEnum.OTHER.getCode());
                    break;
            }
            // Re-applies field visibility and required flags for the time type just set; the early
            // returns above do not reach this call.
            this.setTimeFieldAttr();
        }
        // 组织
        if (StringUtils.equals(KEY_ORG, key)) {
            // Plan and rule candidates depend on the organizations, so both are cleared.
            model.setValue(KEY_BUSINESS_PLAN, null);
            model.setValue(KEY_BUSINESS_RULE, null);
        }
        // 时间类型
        if (StringUtils.equals(KEY_TIME_TYPE, key)) {
            this.setTimeFieldAttr();
        }
        // 日期范围
        if (StringUtils.equals(KEY_DATE_RANGE, key)) {
            this.setTimeFieldAttr();
        }
        // 业务计划
        if (StringUtils.equals(KEY_BUSINESS_PLAN, key) && Objects.nonNull(newValue)) {
            model.setValue(KEY_BUSINESS_RULE, null);
        }
        // 业务规则
        if (StringUtils.equals(KEY_BUSINESS_RULE, key) && Objects.nonNull(newValue)) {
            model.setValue(KEY_BUSINESS_PLAN, null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only the save operation is checked; the order is model version, time dimension presence,
        // dimension type, plan/rule presence, then the duplicate check.
        if (StringUtils.equals("save", key)) {
            Long systemId = (Long) this.getModel().getValue("system_id");
            Long modelId = (Long) this.getModel().getValue("model_id");
            String operation = (String) this.getModel().getValue(KEY_OPERATION);
            // Assumes the organization collection is non-null when saving; each entry's base-data
            // id is gathered for the duplicate check.
            Set<Long> orgIdSet = ((DynamicObjectCollection) this.getModel().getValue(KEY_ORG)).stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            Long businessPlanId = (Long) this.getModel().getValue("businessplan_id");
            Long businessRuleId = (Long) this.getModel().getValue("businessrule_id");
            Long editPKId = (Long) this.getModel().getValue("masterid");

            // 是否是新版
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                this.getView().showTipNotification(modelNewVersionMsg);
                args.setCancel(true);
                return;
            }
            // 分析模型中缺少必要维度或必要维度为期间时，不允许调度
            DynamicObject timeDimension = PAAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            if (timeDimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("该模型不存在必要的（期间/日期）维度。", "PASyncDataParamEditPlugin_1", "fi-pa-formplugin"));
                args.setCancel(true);
                return;
            }
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(timeDimension.getString("dimension_entry.dimension.dimensiontype"));
            // Only a period-typed required dimension is rejected; date and other types pass on to
            // the next checks.
            if (dimensionTypeEnum == DimensionTypeEnum.PERIOD) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择必要维度（期间/日期）为日期类型的分析模型。", "PASyncDataParamEditPlugin_2", "fi-pa-formplugin"));
                args.setCancel(true);
                return;
            }
            // 规则执行时，业务计划和业务规则至少填写一个，否则不允许调度
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            switch (executeOperationEnum) {
                case RULE_EXECUTE:
                    // Both ids must be non-null here because of unboxing; 0 means the field is
                    // empty, so rule execution needs at least one of them.
                    if (businessPlanId == 0L && businessRuleId == 0L) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的规则组或业务规则。", "PASyncDataParamEditPlugin_3", "fi-pa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // 数据校验：防重校验
            Map<String, String> map = PASyncDataParamHelper.validateSyncDataParam(systemId, modelId, operation, orgIdSet, businessPlanId
                    , businessRuleId, editPKId);
            if (!map.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s已在调度任务参数“%2$s（%3$s）”中。", "PASyncDataParamEditPlugin_4", "fi-pa-formplugin"), map.get("orgName"), map.get("name"), map.get("number")));
                args.setCancel(true);
            }
        }
    }

    /**
     * 初始化属性
     */
    private void init() {
        // Time fields are set first, then plan and rule visibility by operation; the two methods
        // touch different fields, so the order does not affect the result.
        this.setTimeFieldAttr();
        this.setOperationFieldAttr();
    }

    /**
     * 设置时间类型相关字段动态属性
     */
    private void setTimeFieldAttr() {
        IDataModel model = this.getModel();
        // Each field lands in exactly one set: the true set becomes required and visible, and the
        // false set becomes optional and hidden.
        Set<String> trueFieldSet = new HashSet<>(16);
        Set<String> falseFieldSet = new HashSet<>(16);
        String timeType = (String) model.getValue(KEY_TIME_TYPE);
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        // Account period and analysis period go to the false set in every branch, so this method
        // always leaves them hidden and optional.
        switch (timeTypeEnum) {
            case DATE:
                String dateRange = (String) model.getValue(KEY_DATE_RANGE);
                DateRangeEnum dateRangeEnum = DateRangeEnum.getDateRangeEnum(dateRange);
                // Under the date type the date range picks its single input field. For example,
                // FEW_DAYS_AGO shows only count, SOME_DAYS shows only range, EQUAL_DAY shows only
                // date, and other values hide all three.
                switch (dateRangeEnum) {
                    case OTHER_DAYS:
                    case FEW_DAYS_AGO:
                        trueFieldSet.add(KEY_COUNT);
                        falseFieldSet.add(KEY_RANGE);
                        falseFieldSet.add(KEY_DATE);
                        break;
                    case SOME_DAYS:
                        trueFieldSet.add(KEY_RANGE);
                        falseFieldSet.add(KEY_COUNT);
                        falseFieldSet.add(KEY_DATE);
                        break;
                    case LESS_DAY:
                    case LARGE_DAY:
                    case EQUAL_DAY:
                        trueFieldSet.add(KEY_DATE);
                        falseFieldSet.add(KEY_COUNT);
                        falseFieldSet.add(KEY_RANGE);
                        break;
                    default:
                        falseFieldSet.add(KEY_COUNT);
                        falseFieldSet.add(KEY_RANGE);
                        falseFieldSet.add(KEY_DATE);
                        break;
                }
                trueFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                falseFieldSet.add(KEY_PERIOD_OFFSET);
                break;
            // The period type shows only the period offset and hides every date-range input.
            case PERIOD:
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                trueFieldSet.add(KEY_PERIOD_OFFSET);
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_COUNT);
                falseFieldSet.add(KEY_RANGE);
                falseFieldSet.add(KEY_DATE);
                break;
            // Any other time type, including OTHER, hides and un-requires every time-related
            // field.
            default:
                falseFieldSet.add(KEY_ACCOUNT_PERIOD);
                falseFieldSet.add(KEY_ANALYSIS_PERIOD);
                falseFieldSet.add(KEY_PERIOD_OFFSET);
                falseFieldSet.add(KEY_DATE_RANGE);
                falseFieldSet.add(KEY_COUNT);
                falseFieldSet.add(KEY_RANGE);
                falseFieldSet.add(KEY_DATE);
                break;
        }
        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        // Required flags are set before visibility. A hidden field is also made optional, so it
        // cannot block saving.
        setFieldMustInput(true, trueFields);
        setFieldMustInput(false, falseFields);
        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    /**
     * 设置执行操作动态属性
     */
    private void setOperationFieldAttr() {
        IDataModel model = this.getModel();
        Set<String> trueFieldSet = new HashSet<>();
        Set<String> falseFieldSet = new HashSet<>();
        String operationType = (String) model.getValue(KEY_OPERATION);
        ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operationType);
        // Only visibility changes here, with no required flag. Operations other than rule
        // execution and fetching data leave the plan and rule fields as they are.
        switch (executeOperationEnum) {
            case RULE_EXECUTE:
                trueFieldSet.add(KEY_BUSINESS_PLAN);
                trueFieldSet.add(KEY_BUSINESS_RULE);
                break;
            case FETCH_DATA:
                falseFieldSet.add(KEY_BUSINESS_PLAN);
                falseFieldSet.add(KEY_BUSINESS_RULE);
                break;
            default:
                break;
        }
        String[] trueFields = trueFieldSet.toArray(new String[0]);
        String[] falseFields = falseFieldSet.toArray(new String[0]);
        setFieldVisible(true, trueFields);
        setFieldVisible(false, falseFields);
    }

    /**
     * 设置字段是否必录
     */
    private void setFieldMustInput(boolean mustInput, String... fields) {
        IFormView view = getView();
        for (String field : fields) {
            // Every key passed must name a field control on the form, because each control is cast
            // to FieldEdit.
            FieldEdit fieldEdit = (FieldEdit) view.getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    /**
     * 设置字段是否可见
     */
    private void setFieldVisible(boolean visible, String... fields) {
        IFormView view = getView();
        view.setVisible(visible, fields);
    }

    /**
     * Checks, in order, the system, then the model, then optionally the organizations, and shows a
     * tip only for the first one missing. For example, with no system chosen it reports the system
     * even if the model is also empty, and returns false.
     */
    public boolean validate(boolean orgValidate) {
        IDataModel model = this.getModel();
        Long systemId = (Long) model.getValue("system_id");
        Long modelId = (Long) model.getValue("model_id");
        if (systemId != null && systemId != 0) {
            if (modelId != null && modelId != 0) {
                if (orgValidate) {
                    DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue(KEY_ORG);
                    if (orgDyCol == null || orgDyCol.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先录入“组织”。", "PASyncDataParamEditPlugin_6", "fi-pa-formplugin"));
                        return false;
                    }
                }
                return true;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5", "fi-pa-formplugin"));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin"));
            return false;
        }
    }
}
