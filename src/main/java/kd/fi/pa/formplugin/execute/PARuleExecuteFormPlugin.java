/*
 * Form plugin for the page that runs analysis-model business rules or rule groups for one or more
 * organizations. It fills the form from the opener's parameters, keeps the period base entity and
 * period type in the page cache, and clears dependent fields when upstream ones change. It also
 * narrows the plan and rule pickers to entries usable by every selected organization. On execute
 * it validates the inputs, first runs any pending data-adjustment documents per organization, asks
 * the user whether to go on when unfinished adjustments exist, then submits the rule run as a
 * task. The task's statistics are turned into a progress percentage and status text.
 */
package kd.fi.pa.formplugin.execute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.DateUtil;

/**
 * Listens for F7 opening on the plan and rule fields to filter their lists, and for progress
 * events, whose percentage comes from getTaskPercent.
 */
public class PARuleExecuteFormPlugin extends SupportProcessExecuteFromPlugin implements BeforeF7SelectListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(PARuleExecuteFormPlugin.class);
    /**
     * 执行分析模型的时候，缓存业务期间类型的类别id
     */
    private static final String PERIOD_TYPEID_CACHE = "periodTypeIdCache";
    /**
     * 执行分析模型的时候，缓存业务期间基类的entityid
     */
    private static final String BASE_ENTITYID_CACHE = "baseEntityIdCache";
    /**
     * Key of the panel that shows execution progress; it is hidden until a run starts and hidden
     * again by the close button.
     */
    private static final String DETAIL_FLEX_PANEL = "detailfp";
    /**
     * Key of the input panel; it is hidden while the progress panel is shown, and most handlers
     * refresh only this panel.
     */
    private static final String RIGHT_FLEX_PANEL = "rightfp";
    /**
     * Animated image shown in the image control once a run has been submitted.
     */
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    /**
     * Defaults are applied only after the new data exists, because init writes into the model and
     * reads the opener's custom parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    @Override
    public void registerListener(EventObject evt) {
        // Buttons handled in click: executelog_list and viewlog share one branch, and close resets
        // the progress panel.
        addClickListeners("apportionment_execute", "executelog_list", "close", "viewlog");
        super.registerListener(evt);
        // Both pickers get a listener so that beforeF7Select can limit them to enabled entries
        // assigned to the chosen organizations.
        BasedataEdit businessPlanEdit = this.getControl("business_plan");
        businessPlanEdit.addBeforeF7SelectListener(this);
        BasedataEdit businessRuleEdit = this.getControl("business_rule");
        businessRuleEdit.addBeforeF7SelectListener(this);
    }

    @Override
    protected String getEntityNumber() {
        // Entity number handed to the parent class.
        return "pa_businessexecute";
    }

    /**
     * Dispatches on the clicked control's key, sharing the selections read below between the
     * execute and log-list branches.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();

        DynamicObject analysisSystemObj = (DynamicObject) model.getValue("analysis_system");
        DynamicObject analysisModelObj = (DynamicObject) model.getValue("analysis_model");
        DynamicObject periodObj = (DynamicObject) model.getValue("startperiod");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("org_field");
        // The model on the form may carry only some properties, so the full record is reloaded
        // from cache before its period dimension is inspected.
        if (analysisModelObj != null) {
            analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelObj.getPkValue(),
                    "pa_analysismodel");
        }
        DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj,
                DimensionNecessityEnum.PERIOD.getCode());
        // A date-type period dimension means the run is bounded by a date range, so no period is
        // required or filtered on.
        boolean isDatetimeDimType = DimensionTypeEnum.DATE == dimType;
        // Filled by init or by the analysis_model change handler; it is null if neither has run
        // with a model.
        String baseEntity = pageCache.get(BASE_ENTITYID_CACHE);

        Long analysisSystemId = analysisSystemObj == null ? null : analysisSystemObj.getLong("id");
        Long analysisModelId = analysisModelObj == null ? null : analysisModelObj.getLong("id");
        Long periodId = periodObj == null ? null : periodObj.getLong("id");
        switch (key) {
            case "apportionment_execute":
                // Each org entry row holds the organization object at index 1, whose id is
                // collected here.
                List<Long> orgIdList = new ArrayList<>(1);
                if(orgCol != null && !orgCol.isEmpty()) {
                    orgCol.forEach(obj -> orgIdList.add((Long) ((DynamicObject) obj.get(1)).get("id")));
                }
                // Checks run left to right and stop at the first failure, which has already shown
                // its own tip. Since && binds tighter than ||, the period is checked only when the
                // dimension is not a date type.
                if (!verificationAnalysisSystem() || !verificationAnalysisModel() || !verificationOrg(orgIdList)
                        || !selectOneOfPlanOrRule() || !isDatetimeDimType && !verificationPeriod(periodId)) {
                    return;
                }
                try {
                    // Matches adjustment documents of this system, model, the chosen organizations
                    // and the same period base entity; the period condition is added below only
                    // for non-date dimensions.
                    QFilter baseFilter = new QFilter("analysissystem", "=", analysisSystemId)
                            .and(new QFilter("analysismodel", "=", analysisModelId))
                            .and(new QFilter("createorg", "in", orgIdList))
                            .and(new QFilter("periodbasetype", "=", baseEntity));
                    if (!isDatetimeDimType) {
                        baseFilter = baseFilter.and("period", "=", periodId);
                    }
                    // Adjustments in bill status E with adjust status 1; the error text below
                    // describes them as audited but not yet applied to actuals.
                    QFilter statusFilter = new QFilter("billstatus", "=", "E")
                            .and("adjuststatus", "=", "1");
                    DynamicObjectCollection adjustCol = QueryServiceHelper.query("pa_dataadjust", "id,createorg",
                            new QFilter[]{baseFilter, statusFilter});
                    if (adjustCol != null && !adjustCol.isEmpty()) {
                        // Groups adjustment ids by creating organization without duplicates. For
                        // example rows (1, org 10), (2, org 10) and (3, org 20) give {10: [1, 2],
                        // 20: [3]}.
                        HashMap<Long, List<Long>> orgMappingAdjust = new HashMap<>(4);
                        for(DynamicObject adjustObj : adjustCol) {
                            Long adjustId = adjustObj.getLong("id");
                            Long createOrgId = adjustObj.getLong("createorg");
                            List<Long> adjustIdList = orgMappingAdjust.get(createOrgId);
                            if (adjustIdList == null) {
                                adjustIdList = new ArrayList<>(1);
                            }
                            if (!adjustIdList.contains(adjustId)) {
                                adjustIdList.add(adjustId);
                            }
                            orgMappingAdjust.put(createOrgId, adjustIdList);
                        }
                        // Each organization gets its own execution log in adjust mode and is sent
                        // to the execute engine before the rule run.
                        for (Map.Entry<Long, List<Long>> entry : orgMappingAdjust.entrySet()) {
                            //每个组织执行不同的调整单
                            Long orgId = entry.getKey();
                            List<Long> adjustIdList = entry.getValue();
                            ExecutionLogDTO executionLog = buildDtoByAdjustType(adjustIdList, analysisSystemId,
                                    analysisModelId, orgId, baseEntity, periodId);
                            ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                            executeEngineService.work(executionLog);
                        }
                    }
                    // Adjustments still in status B or C count as unfinished. Their presence turns
                    // execution into a confirm dialog, and the rule run moves to confirmCallBack.
                    HashSet<String> dealingStatus = new HashSet<>(2);
                    dealingStatus.add("B");
                    dealingStatus.add("C");
                    QFilter dealingFilter = new QFilter("billstatus", "in", dealingStatus);
                    if (QueryServiceHelper.exists("pa_dataadjust", new QFilter[] {baseFilter, dealingFilter})) {
                        view.showConfirm(
                                ResManager.loadKDString("存在未审核的调整单，是否继续执行？",
                                        "PARuleExecuteFormPlugin_0", "fi-pa-formplugin"), MessageBoxOptions.YesNo,
                                ConfirmTypes.Default,
                                new ConfirmCallBackListener("pa_dataadjust", this));
                        // Returning here leaves ruleExecute to the Yes answer of the dialog.
                        return;
                    }
                } catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("[FI-PA]PARuleExecuteFormPlugin ruleExecute error!", e);
                    }
                    view.showErrorNotification(String.format(ResManager.loadKDString("存在已审核但未更新实际数的调整单，执行调整失败，原因：%s。",
                            "PARuleExecuteFormPlugin_1", "fi-pa-formplugin"), e.getMessage()));
                    return;
                }
                this.ruleExecute();
                break;
            case "executelog_list":
            case "viewlog":
                // Opens the execution log list in a new main tab, passing the current selections
                // as custom parameters for the list to filter on.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("pa_executionlog");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
                //设置过滤参数
                if (orgCol != null && orgCol.size() == 1) {
                    listShowParameter.setCustomParam("org_field",
                            ((DynamicObject) orgCol.get(0).get(1)).get("id"));
                }
                listShowParameter.setCustomParam("analysis_system", analysisSystemId);
                listShowParameter.setCustomParam("analysis_model", analysisModelId);
                listShowParameter.setCustomParam("startperiod", periodId);
                view.showForm(listShowParameter);
                break;
            case "close":
                // Goes back from the progress view to the input panel, clears the status text and
                // resets the progress bar to zero.
                view.setVisible(Boolean.FALSE, DETAIL_FLEX_PANEL);
                view.setVisible(Boolean.TRUE, RIGHT_FLEX_PANEL);
                model.setValue("executioninfo", "");
                ProgressBar bar = this.getControl("progressbarap");
                bar.setPercent(0);
                bar.stop();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();

        // Only the first change-set entry is read, which gives the new value for single-row field
        // changes.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Wrapping the resets in beginInit/endInit keeps them from firing this handler again.
        // Every exit path below calls endInit and refreshes the input panel.
        model.beginInit();
        switch (key) {
            case "analysis_system":
                model.setValue("business_plan", null);
                model.setValue("business_rule", null);
                model.setValue("range_startdate", null);
                model.setValue("range_enddate", null);
                break;
            case "analysis_model":
                model.setValue("business_plan", null);
                model.setValue("business_rule", null);
                // With the model cleared, the dimension type field falls back to bd_period and the
                // cached base entity is left unchanged.
                if (newValue == null) {
                    model.setValue("itemclasstypefield", "bd_period");
                    model.endInit();
                    view.updateView(RIGHT_FLEX_PANEL);
                    return;
                }

                Long analysisModelId = ((DynamicObject) newValue).getLong("id");
                // A non-empty message means the model has a newer version. The handler stops after
                // the tip, so the page cache keeps the values of the previous model.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    model.endInit();
                    view.updateView(RIGHT_FLEX_PANEL);
                    return;
                }
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
                        "pa_analysismodel");
                String baseEntityId =
                        FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                // Cached for click, which filters adjustments on periodbasetype with it.
                pageCache.put(BASE_ENTITYID_CACHE, baseEntityId);
                // 基类为bd_period时，缓存业务期间的periodypeid
                if ("bd_period".equals(baseEntityId)) {
                    // Reads the period type of the model's period dimension. The result is assumed
                    // present; a missing row would fail on getLong.
                    QFilter periodTypeQFilter =
                            FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntityId,
                            "id,periodtype", periodTypeQFilter.toArray());
                    Long periodTypeId = periodTypeObj.getLong("periodtype");
                    pageCache.put(PERIOD_TYPEID_CACHE, periodTypeId.toString());

                    // 设置业务期间默认值
                    Date firstDayOfCurrentMonth = DateUtil.getMinMonthDate(new Date());
                    Date lastDayOfNextMonth = DateUtil.getNextMonthLastDay();
                    QFilter periodFilter = new QFilter("periodtype", "=", periodTypeId)
                            .and(new QFilter("begindate", ">=", firstDayOfCurrentMonth))
                            .and(new QFilter("enddate", "<=", lastDayOfNextMonth));
                    DynamicObjectCollection currentDatePeriod = QueryServiceHelper.query("bd_period",
                            "id", periodFilter.toArray(), "begindate");
                    if (currentDatePeriod != null && !currentDatePeriod.isEmpty()) {
                        model.setValue("startperiod", currentDatePeriod.get(0).get("id"));
                    }
                    break;
                }
                // For other base entities no period type applies, so a value cached for an earlier
                // model is removed.
                pageCache.remove(PERIOD_TYPEID_CACHE);
                break;
            // The plan and rule pickers are filtered by organization, so earlier choices no longer
            // fit a new set.
            case "org_field":
                model.setValue("business_plan", null);
                model.setValue("business_rule", null);
                break;
            // Plan and rule are mutually exclusive; choosing one clears the other, and beginInit
            // keeps that clearing from bouncing back here.
            case "business_plan":
                model.setValue("business_rule", null);
                break;
            case "business_rule":
                model.setValue("business_plan", null);
                break;
            default:
                break;
        }
        model.endInit();
        view.updateView(RIGHT_FLEX_PANEL);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        IDataModel model = getModel();
        String key = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent
                .getFormShowParameter()).getListFilterParameter();
        // The _id suffix reads the id of the basedata field directly instead of the whole object.
        Long analysisSystemId = (Long)model.getValue("analysis_system_id");
        Long analysisModelId = (Long)model.getValue("analysis_model_id");
        switch (key) {
            case "business_plan":
            case "business_rule":
                DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("org_field");
                List<Long> orgIdList = new ArrayList<>(1);
                if(orgCol != null && !orgCol.isEmpty()) {
                    orgCol.forEach(obj -> orgIdList.add((Long) ((DynamicObject) obj.get(1)).get("id")));
                }
                // Without a system, a valid model and at least one organization there is nothing
                // to filter by, so the list is not opened.
                if (!verificationAnalysisSystem() || !verificationAnalysisModel() || !verificationOrg(orgIdList)) {
                    //不满足条件时退出
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter baseFilter = new QFilter("analysissystem", "=", analysisSystemId)
                        .and(new QFilter("analysismodel", "=", analysisModelId));
                String entityNumber;
                // Plans need only be enabled; rules must also be in status C, which
                // selectOneOfPlanOrRule requires again at execute time.
                if ("business_plan".equals(key)) {
                    entityNumber = "pa_businessplan";
                    baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                } else {
                    entityNumber = "pa_businessrule";
                    baseFilter.and(new QFilter("status", "=", "C"))
                    .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                }
                List<Long> entityIdRetainList = new ArrayList<>(4);
                // Turns the chosen organizations into the control units that govern this entity's
                // base data, giving one filter pass per control unit.
                List<Long> supCtrOrgList = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entityNumber, orgIdList);
                // The first pass seeds the list and later passes intersect with it. For example
                // ids {1, 2, 3} then {2, 3, 4} leave {2, 3}.
                for (int i = 0; i < supCtrOrgList.size(); i++) {
                    this.getRetainEntityIdList(entityNumber, supCtrOrgList.get(i), baseFilter, entityIdRetainList, i == 0);
                }
                // The final intersection replaces the list filter; an empty intersection yields an
                // id-in filter over no values.
                QFilter idFilter = new QFilter("id", "in", entityIdRetainList);
                filterParameter.setFilter(idFilter);
                break;
            default:
        }
    }

    /**
     * 获取各个控制组织id，并依次拼装上一个控制组织的id，最终取得交集
     *
     * @param entityNumber 业务实体
     * @param orgId        当前组织id
     * @param baseFilter   基础过滤条件
     * @param entityIdRetainList 保留的业务实体id集合
     * @param first        是否第一个控制组织
     */
    private void getRetainEntityIdList(String entityNumber, Long orgId, QFilter baseFilter, List<Long> entityIdRetainList, boolean first) {
        // Filter for the base data this organization may use for the given entity, combined with
        // the caller's system, model and status conditions.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("PARuleExecuteFormPlugin.getRetainEntityIdList", entityNumber, "id",
                new QFilter[] { baseFilter, orgFilter }, null)) {
            if (null != ds) {
                List<Long> currentEntityIdList = new ArrayList<>(4);
                while (ds.hasNext()) {
                    currentEntityIdList.add(ds.next().getLong("id"));
                }
                // Seeding on the first pass matters: retainAll on an empty list would always stay
                // empty.
                if (first) {
                    entityIdRetainList.addAll(currentEntityIdList);
                } else {
                    entityIdRetainList.retainAll(currentEntityIdList);
                }
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("F7过滤异常：%s", "PARuleExecuteFormPlugin_3", "fi-pa-formplugin"), e.getMessage()));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String actionId = e.getCallBackId();
        MessageBoxResult messageBoxResult = e.getResult();
        if ("pa_dataadjust".equals(actionId) && MessageBoxResult.Yes == messageBoxResult) {
            this.ruleExecute();
        }
    }

    /**
     * Pre-fills the form from the opener's custom parameters and sets the period dimension
     * controls for the given model.
     */
    private void init() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();

        // The progress panel and the dimension type field start hidden; the field is filled here
        // but not shown.
        view.setVisible(Boolean.FALSE, DETAIL_FLEX_PANEL);
        view.setVisible(Boolean.FALSE, "itemclasstypefield");

        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long analysisSystemId = (Long) formShowParameter.getCustomParam("analysis_system");
        Long analysisModelId = (Long) formShowParameter.getCustomParam("analysis_model");
        Object orgId = formShowParameter.getCustomParam("org_field");
        Long businessPlanId = (Long) formShowParameter.getCustomParam("business_plan");
        Long businessRuleId = (Long) formShowParameter.getCustomParam("business_rule");
        // Filling fields inside beginInit keeps propertyChanged from clearing the plan and rule
        // just set.
        model.beginInit();
        model.setValue("analysis_system", analysisSystemId);
        model.setValue("analysis_model", analysisModelId);
        // org_field holds several values, so a single passed organization id is wrapped in an
        // array.
        if(orgId != null) {
            model.setValue("org_field", new Object[]{orgId});
        }
        // 业务规则优先于规则组
        if (businessRuleId != null) {
            model.setValue("business_rule", businessRuleId);
        } else {
            model.setValue("business_plan", businessPlanId);
        }
        // Same caching as the analysis_model change handler, done here for a model passed by the
        // opener.
        if (analysisModelId != null) {
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
                    "pa_analysismodel");
            String baseEntityId =
                    FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            if (baseEntityId != null && !baseEntityId.isEmpty()) {
                pageCache.put(BASE_ENTITYID_CACHE, baseEntityId);

                if ("bd_period".equals(baseEntityId)) {
                    QFilter periodTypeQFilter =
                            FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntityId,
                            "id,periodtype", periodTypeQFilter.toArray());
                    pageCache.put(PERIOD_TYPEID_CACHE,
                            Long.toString(periodTypeObj.getLong("periodtype")));
                }
                // The dimension type field is given one combo item, the base entity itself, and
                // its property is pointed at that entity's metadata so the field resolves values
                // of that entity.
                ItemClassTypeEdit selectDimTypeFields = getControl("itemclasstypefield");
                List<String> baseEntityIds = new ArrayList<>(1);
                baseEntityIds.add(baseEntityId);
                List<ComboItem> propertyItems = new ArrayList<>(1);
                ComboItem comboItem = new ComboItem();
                comboItem.setId(baseEntityId);
                comboItem.setValue(baseEntityId);
                comboItem.setCaption(new LocaleString(baseEntityId));
                propertyItems.add(comboItem);
                selectDimTypeFields.setComboItems(propertyItems);
                model.setValue("itemclasstypefield", baseEntityId);
                ItemClassTypeProp prop = (ItemClassTypeProp) selectDimTypeFields.getProperty();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                prop.setItemType(mainEntityType);
                prop.setBaseEntityIds(baseEntityIds);
            }
            // Lets the shared helper adjust the period and date-range controls for the model's
            // dimension type.
            FormPluginUtil.processDateDim(this, analysisModelObj);
        } else {
            // Without a model the date range is hidden and a start period becomes mandatory.
            getView().setVisible(false, "daterange");
            BasedataEdit startPeriodEdit = getView().getControl("startperiod");
            startPeriodEdit.setMustInput(true);
        }
        model.endInit();
        view.updateView(RIGHT_FLEX_PANEL);
    }

    /**
     * 多组织规则执行
     */
    private void ruleExecute() {
        // Gathers the selections into a parameter map, checks period status, builds execution logs
        // through PAExecutorHelper and submits them as one task, then switches the page to the
        // progress view.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        ProgressBar bar = this.getControl("progressbarap");
        try {
            DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("org_field");
            // An empty organization set returns silently; click has already shown a tip through
            // verificationOrg.
            if (CollectionUtils.isEmpty(orgCol)) {
                return;
            }
            // Collecting into a set removes duplicate organizations.
            Set<Long> orgIds = orgCol.stream().map(dy -> ((DynamicObject) (dy.get(1))).getLong("id"))
                    .collect(Collectors.toSet());
            Long analysisModelId = (Long) model.getValue("analysis_model_id");
            Long periodId = (Long)model.getValue("startperiod_id");
            Map<String, Object> param = new HashMap<>(8);
            param.put("orgIds", orgIds);
            param.put("modelId", analysisModelId);
            param.put("systemId", model.getValue("analysis_system_id"));
            param.put("rangeStartDate", model.getValue("range_startdate"));
            Object rangeEndDate = model.getValue("range_enddate");
            // The end date is moved one day later, so a range ending on the 10th is passed as
            // ending on the 11th, including the whole selected last day.
            if (!ObjectUtils.isEmpty(rangeEndDate) && rangeEndDate instanceof Date) {
                param.put("rangeEndDate", DateUtil.getNextDay((Date) rangeEndDate, 1));
            }
            param.put("startPeriodId", periodId);
            param.put("businessPlanId", model.getValue("business_plan_id"));
            param.put("businessRuleId", model.getValue("business_rule_id"));
            // 执行前校验期间状态
            if (FormPluginUtil.validatePrePeriodStatus(analysisModelId) && (!FormPluginUtil.validatePeriodStatus(analysisModelId, orgIds, Collections.singleton(periodId)))) {
                if (orgIds.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("当前所选期间中有包含处于关闭状态的期间，请到【基础设置】-【期间管理】打开相应的期间。",
                            "PARuleExecuteFormPlugin_25", "fi-pa-formplugin"));
                    return;
                }
                view.showTipNotification(ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "PARuleExecuteFormPlugin_26",
                        "fi-pa-formplugin"));
                return;
            }

            List<ExecutionLogDTO> executionLogDTOList = PAExecutorHelper.processRuleExecute(param);
            TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
            // The returned key is kept in the page cache for later requests of this page.
            String taskKey = taskExecuteEngineService.work(executionLogDTOList);
            pageCache.put("syncTaskId", taskKey);

            // The UI switches to progress only after a successful submit, so a failed submit
            // leaves the input panel visible.
            view.setVisible(Boolean.TRUE, DETAIL_FLEX_PANEL);
            view.setVisible(Boolean.FALSE, RIGHT_FLEX_PANEL);
            bar.start();
            bar.setPercent(0);
            changeImage(gifUrl);
            view.showSuccessNotification(ResManager.loadKDString("执行开始。", "PARuleExecuteFormPlugin_4",
                    "fi-pa-formplugin"));
        } catch (KDBizException e) {
            view.showMessage(e.getMessage());
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]PARuleExecuteFormPlugin ruleExecute error!", e);
            }
            view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PARuleExecuteFormPlugin_5",
                    "fi-pa-formplugin"));
        }
    }

    /**
     * 构造执行单
     * @param adjustIdList       调整单id集合
     * @param analysisSystemId    分析体系
     * @param analysisModelId     分析模型
     * @param orgId             组织
     * @param baseEntity        维度基类
     * @param periodId           期间
     * @return 执行单
     */
    public ExecutionLogDTO buildDtoByAdjustType(List<Long> adjustIdList, Long analysisSystemId,
                                                Long analysisModelId, Long orgId,
                                                String baseEntity, Long periodId) {
        // Fills an execution log in adjust mode whose business ids are the adjustment documents of
        // one organization.
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(adjustIdList);
        dto.setAnalysisSystem(analysisSystemId);
        dto.setAnalysisModel(analysisModelId);
        dto.setOrgField(orgId);
        dto.setExecutionMode(ExecutionModeEnum.adjust);
        dto.setItemClassTypeField(baseEntity);
        dto.setStartPeriod(periodId);

        // Execution time and a millisecond detail time are both stamped at build time; the status
        // starts as NEW.
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType("1");
        return dto;
    }

    /**
     * 校验分析体系
     */
    @Override
    protected boolean verificationAnalysisSystem() {
        IFormView view = this.getView();
        DynamicObject analysisSystemObj = (DynamicObject) this.getModel().getValue("analysis_system");
        if (analysisSystemObj == null) {
            view.showTipNotification(ResManager.loadKDString("请填写分析体系。", "PARuleExecuteFormPlugin_6",
                    "fi-pa-formplugin"));
            return false;
        }
        // 是否可用（分析体系）
        if (!EnableStatusEnum.enable.getCodeString().equals(analysisSystemObj.getString("enable"))) {
            view.showTipNotification(ResManager.loadKDString("分析体系被更改已不是可用状态，请重新选择。",
                    "PARuleExecuteFormPlugin_7", "fi-pa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 校验分析模型
     */
    @Override
    protected boolean verificationAnalysisModel() {
        IFormView view = this.getView();
        DynamicObject analysisModelObj = (DynamicObject) this.getModel().getValue("analysis_model");
        if (analysisModelObj == null) {
            view.showTipNotification(ResManager.loadKDString("请填写分析模型。",
                    "PARuleExecuteFormPlugin_8", "fi-pa-formplugin"));
            return false;
        }
        if (!EnableStatusEnum.enable.getCodeString().equals(analysisModelObj.getString("enable"))) {
            view.showTipNotification(ResManager.loadKDString("分析模型被更改已不是可用状态，请重新选择。",
                    "PARuleExecuteFormPlugin_9", "fi-pa-formplugin"));
            return false;
        }
        String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelObj.getLong("id"));
        if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
            view.showTipNotification(modelNewVersionMsg);
            return false;
        }
        return true;
    }

    /**
     * 校验期间
     */
    private boolean verificationPeriod(Long period) {
        if (period == null || period == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写期间。",
                    "PARuleExecuteFormPlugin_10", "fi-pa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 校验组织
     */
    private boolean verificationOrg(List<Long> orgIdList) {
        if (orgIdList == null || orgIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写组织。",
                    "PARuleExecuteFormPlugin_11", "fi-pa-formplugin"));
            return false;
        }
        return true;
    }


    /**
     * 业务规则和业务规则组只需要填写一个,并且在执行期间和组织在其分配范围
     */
    private boolean selectOneOfPlanOrRule() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long analysisSystemId = (Long)model.getValue("analysis_system_id");
        Long analysisModelId = (Long)model.getValue("analysis_model_id");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) model.getValue("org_field");
        DynamicObject businessPlan = (DynamicObject) model.getValue("business_plan");
        DynamicObject businessRule = (DynamicObject) model.getValue("business_rule");
        QFilter baseFilter = new QFilter("analysissystem", "=", analysisSystemId)
                .and(new QFilter("analysismodel", "=", analysisModelId));
        if (businessRule != null) {
            // 业务规则状态
            if (!"C".equals(businessRule.getString("status"))) {
                view.showTipNotification(ResManager.loadKDString("业务规则被更改已不是审核状态，请重新选择。",
                        "PARuleExecuteFormPlugin_12", "fi-pa-formplugin"));
                return false;
            }
            // 业务规则是否可用
            if (!EnableStatusEnum.enable.getCodeString().equals(businessRule.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("业务规则被更改已不是可用状态，请重新选择。",
                        "PARuleExecuteFormPlugin_13", "fi-pa-formplugin"));
                return false;
            }

            // The same status and enable conditions go into the per-organization existence query.
            baseFilter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
            Long businessRuleId = businessRule.getLong("id");
            // The name is read in the current language for use in messages.
            String businessRuleName = ((OrmLocaleValue) businessRule.get("name")).get(Lang.get().toString());

            // 业务实体在其分配的范围
            for (DynamicObject dynObj : orgCol) {
                if (!this.verifyBusinessRule((DynamicObject) dynObj.get(1), baseFilter, businessRuleId, businessRuleName, view)) {
                    return false;
                }
            }
            return true;
        }
        if (businessPlan != null) {
            // 规则组是否可用
            if (!EnableStatusEnum.enable.getCodeString().equals(businessPlan.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("规则组被更改已不是可用状态，请重新选择。",
                        "PARuleExecuteFormPlugin_14", "fi-pa-formplugin"));
                return false;
            }

            baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
            Long businessPlanId = businessPlan.getLong("id");
            String businessPlanName = ((OrmLocaleValue) businessPlan.get("name")).get(Lang.get().toString());
            // The plan is loaded in full so its rule entry rows can be checked per organization.
            DynamicObject businessPlanObj = BusinessDataServiceHelper.loadSingleFromCache(businessPlanId, "pa_businessplan");
            DynamicObjectCollection businessPlanRuleEntry = businessPlanObj.getDynamicObjectCollection("pa_businessplan_rule");

            // 业务实体在其分配的范围
            for (DynamicObject dynObj : orgCol) {
                if (!this.verifyBusinessPlan((DynamicObject) dynObj.get(1), baseFilter, businessPlanId, businessPlanName, businessPlanRuleEntry, view)) {
                    return false;
                }
            }
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("规则组和业务规则至少需要填写一个。",
                "PARuleExecuteFormPlugin_15", "fi-pa-formplugin"));
        return false;
    }

    /**
     * Checks that the rule matches the base conditions, is among the rules this organization may
     * use, and has the given id; otherwise shows a message naming the organization and rule.
     */
    private boolean verifyBusinessRule(DynamicObject dynObj, QFilter baseFilter, Long businessRuleId, String businessRuleName,
            IFormView view) {
        Long orgId = dynObj.getLong("id");
        String orgName = ((OrmLocaleValue) dynObj.get("name")).get(Lang.get().toString());
        QFilter[] sumFilter =
                { baseFilter, BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId), new QFilter("id", "=", businessRuleId) };
        // 如果业务规则不满足就提示用户并退出
        if (!QueryServiceHelper.exists("pa_businessrule", sumFilter)) {
            view.showMessage(String.format(ResManager.loadKDString("以下业务规则在{组织：%1$s}下不可用，请重新选择：{%2$s}",
                    "PARuleExecuteFormPlugin_16", "fi-pa-formplugin"), orgName, businessRuleName));
            return false;
        }
        return true;
    }

    /**
     * Checks the plan the same way, then requires every rule in the plan to be in status C and
     * usable by the organization.
     */
    private boolean verifyBusinessPlan(DynamicObject dynObj, QFilter baseFilter, Long businessPlanId, String businessPlanName,
            DynamicObjectCollection businessPlanRuleEntry, IFormView view) {
        Long orgId = dynObj.getLong("id");
        String orgName = ((OrmLocaleValue) dynObj.get("name")).get(Lang.get().toString());
        QFilter[] sumFilter =
                { baseFilter, BaseDataServiceHelper.getBaseDataFilter("pa_businessplan", orgId), new QFilter("id", "=", businessPlanId) };
        // 如果规则组不满足就提示用户并退出
        if (!QueryServiceHelper.exists("pa_businessplan", sumFilter)) {
            view.showMessage(String.format(ResManager.loadKDString("以下规则组在{组织：%1$s}下不可用，请重新选择：{%2$s}",
                    "PARuleExecuteFormPlugin_17", "fi-pa-formplugin"), orgName, businessPlanName));
            return false;
        }

        // Candidate rules for this organization; baseFilter here also carries the plan's enable
        // condition.
        QFilter[] ruleOrgFilter = { baseFilter, new QFilter("status", "=", "C"), BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId)};
        // 所有审核状态、可用的符合条件的业务规则id
        List<Object> ruleIdList = QueryServiceHelper.queryPrimaryKeys("pa_businessrule", ruleOrgFilter, null, -1);
        StringBuilder notMatchingBusinessRuleName = new StringBuilder();
        // Collects the names of plan rules missing from the candidates. Missing rules R1 and R2
        // give ",R1,R2", and substring(1) turns that into "R1,R2" for the message.
        for (DynamicObject entryObj : businessPlanRuleEntry) {
            DynamicObject entryBusinessRule = entryObj.getDynamicObject("rulenumber");
            if (!ruleIdList.isEmpty() && ruleIdList.contains(entryBusinessRule.getLong("id"))) {
                //如果规则组中的所有业务规则名称集合完全包含于符合条件的业务规则名称集合，则表示规则组中的业务规则满足条件
                continue;
            }
            String businessRuleName = ((OrmLocaleValue) entryBusinessRule.get("name")).get(Lang.get().toString());
            notMatchingBusinessRuleName.append(',').append(businessRuleName);
        }
        if (notMatchingBusinessRuleName.length() > 0) {
            view.showMessage(String.format(ResManager.loadKDString("以下业务规则在{组织：%1$s}下不可用，请重新选择：{%2$s}",
                    "PARuleExecuteFormPlugin_16", "fi-pa-formplugin"), orgName, notMatchingBusinessRuleName.substring(1)));
            return false;
        }
        return true;
    }

    @Override
    protected double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        IDataModel model = getModel();
        double percent = 0;
        if(statisticStatus != null) {
            int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();
            long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
            String statusMessage = statisticStatus.getStatusMessage();
            percent = (double) taskStatisticsPoints[0] / taskStatisticsPoints[1] * 100;
            boolean taskEnd = statisticStatus.isTaskEnd();
            boolean withError = statisticStatus.isWithError();
            boolean interrupt = statisticStatus.isInterrupt();
            // 展示前先清空上一次的执行提示
            model.setValue("tipsinfo", null);

            if (withError) {
                model.setValue("executioninfo",
                        statusMessage == null ?
                                ResManager.loadKDString("执行异常。", "PARuleExecuteFormPlugin_18", "fi-pa-formplugin")
                                : statusMessage);
                percent = -1;
            } else if (interrupt) {
                model.setValue("executioninfo",
                        ResManager.loadKDString("执行中断。", "PARuleExecuteFormPlugin_19", "fi-pa-formplugin"));
                percent = -1;
            } else if (!taskEnd && Double.doubleToLongBits(taskProcRecStatistics[0]) == Double.doubleToLongBits(0.0)) {
                model.setValue("executioninfo",
                        ResManager.loadKDString("正在初始化。", "PARuleExecuteFormPlugin_20", "fi-pa-formplugin"));
            } else if (!taskEnd && (0.0 < percent && percent < 100.0)) {
                model.setValue("executioninfo",
                        String.format(ResManager.loadKDString("执行完成：%1$d个组织, 总共：%2$d个组织。",
                                "PARuleExecuteFormPlugin_21", "fi-pa-formplugin"),
                                taskStatisticsPoints[0], taskStatisticsPoints[1]));
            } else if (taskEnd) {
                model.setValue("executioninfo",
                        String.format(ResManager.loadKDString("执行完成：总共%1$d个组织, 执行成功：%2$d个, 失败：%3$d个。",
                        "PARuleExecuteFormPlugin_22", "fi-pa-formplugin"), taskStatisticsPoints[1],
                        (taskProcRecStatistics[1] + taskProcRecStatistics[2]), taskProcRecStatistics[3]));
                if (Double.doubleToLongBits(taskProcRecStatistics[2]) > 0L) {
                    model.setValue("tipsinfo", String.format(ResManager
                            .loadKDString("执行成功但有提示的规则：%d个，请查看日志信息。", "PARuleExecuteFormPlugin_23",
                                    "fi-pa-formplugin"),
                            taskProcRecStatistics[2]));
                }
                percent = 100;
            }
        }
        return percent;
    }

    /**
     * Replaces the image key in the imageap control's metadata so it shows the given image.
     */
    private void changeImage(String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey",imageUrl);
        IFormView view = getView();
        view.updateControlMetadata("imageap", data);
    }

}
