/*
 * Drives the share rule setup form by filtering its lookups to the chosen analysis system and
 * model, and by resetting dependent fields whenever a driving field changes. Two child pages are
 * embedded: a ratio grid in receivesubflex and a limit grid in limitsubflex. Their page ids are
 * kept in the page cache under "showPage" and "showPageLimit" so that later calls can find, read
 * or close them. On save, the header and entries are checked in a fixed order, and the child
 * grids' rows are copied as JSON into the savesubflexdata and savesublimit entries. After data
 * binding, those saved rows are passed back to reopened child pages, and the first failed check
 * leaves its message in the page cache under "shareRuleErrorKey".
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.verification.VerificationHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 分摊规则设置
 */
public class PAShareRuleFormPlugin extends AbstractBasePlugIn implements TabSelectListener {

    /**
     * Wires every interactive control to this plug-in: the click listeners route to click(), the
     * toolbar routes to itemClick(), and each lookup gets its own filtering listener. The send and
     * receive dimension lookups share one listener factory, but each call builds a separate
     * lambda. Registering on the receive tab makes tabSelected() run when a tab there is chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("senddimension", "receivedimension", "mulbasedatafield", "account","measure", "analysismodel", "sharefactor", "receivebutton", "accfilterclick");
        this.addItemClickListeners("toolbarap");
        BasedataEdit sendDimensionEdit = this.getControl("senddimension");
        sendDimensionEdit.addBeforeF7SelectListener(getDimensionBeforeF7SelectListener());

        BasedataEdit receiveDimensionEdit = this.getControl("receivedimension");
        receiveDimensionEdit.addBeforeF7SelectListener(getDimensionBeforeF7SelectListener());

        BasedataEdit mulbasedatafield = this.getControl("mulbasedatafield");
        mulbasedatafield.addBeforeF7SelectListener(getMeasureBeforeF7SelectListener());

        BasedataEdit measure = this.getControl("measure");
        measure.addBeforeF7SelectListener(getReferenceMeasureBeforeF7SelectListener());
        BasedataEdit analysisModelEdit = this.getControl("analysismodel");
        analysisModelEdit.addBeforeF7SelectListener(getModelBeforeF7SelectListener());

        BasedataEdit shareFactor = this.getControl("sharefactor");
        shareFactor.addBeforeF7SelectListener(getShareFactorBeforeF7SelectListener());

        Tab receovetabap = this.getControl("receovetabap");
        receovetabap.addTabSelectListener(this);

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The cast unboxes limitbox, so the tab logic assumes the checkbox always holds a Boolean.
        boolean limit = (boolean) this.getModel().getValue("limitbox");
        // 通过 tabKey 判断打开的是否是限定页签
        if (!limit && StringUtils.equals(tabKey, "tablimit")) {
            // The first visit to the limit tab turns limit mode on and drops old limit rows.
            // Because the rows are deleted first, showSubLimitFlexInfo() finds none and opens an
            // empty limit page. The limitbox case is not handled in propertyChanged, so setting it
            // triggers nothing further here.
            this.getModel().setValue("limitbox", true);
            this.getModel().deleteEntryData("savesublimit");
            getView().setVisible(Boolean.TRUE, "limitsubflex");
            showSubLimitFlexInfo();

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Any item click on the toolbarap toolbar is treated as a request to start the ratio and
        // limit input over, because only the toolbar key is checked and not the item.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key,"toolbarap")) {
            changeRate();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, "receivebutton")) {
            // Only the factor and fixed rule types have a ratio grid. For any other receive rule,
            // the button does nothing.
            String ruleType = this.getModel().getValue("receiverule").toString();
            if (!Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_FIXED.getType()).contains(ruleType)) {
                return;
            }
            // A factor rule prefills the grid from the selected factor's own entries. A fixed rule
            // opens an empty grid for the user to fill in.
            if (ShareTypeEnum.SHARE_FACTOR.getType().equalsIgnoreCase(ruleType)) {
                openRuleView(getShareFactorParam());
            } else {
                openRuleView(null);
            }
            // The page is opened before inputratiobox is set to true. Setting it true takes no
            // branch in updateInputRatio(), so the page that was just opened stays open.
            getView().setVisible(Boolean.TRUE, "receivesubflex");
            this.getModel().setValue("inputratiobox", true);
        }
        if (StringUtils.equals(key, "accfilterclick")) {
            // The account filter is built against the model's data table, so a model must be
            // chosen first.
            DynamicObject analysisModel = this.getModel().getDataEntity().getDynamicObject("analysismodel");
            if (null == analysisModel) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择模型。", "PAShareRuleFormPlugin_0", "fi-pa-formplugin"));
                return;
            }
            String entityNumber = VerificationHelper.getEntityNumber((Long) analysisModel.getPkValue());
            // If the helper gives back only the bare prefix "pa_", the model has no data table
            // yet, and the user is told to create one before building a condition.
            if("pa_".equals(entityNumber)){
                this.getView().showErrorNotification(ResManager.loadKDString("当前模型未创建数据表，请先创建数据表。", "PAShareRuleFormPlugin_1", "fi-pa-formplugin"));
                return;
            }
            showConditionForm(entityNumber, analysisModel);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        processShowFormData();
        showAccountFilter();
        showSubFlexInfo();
        showSubLimitFlexInfo();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        processDefaultData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Each driving field resets what depends on it. A new analysis system first clears the
        // model and then runs the same cleanup as a new model, so the entries and measures never
        // point to another model's data.
        switch (name) {
            case "receiverule":
                updateShareRuleType();
                break;
            case "inputratiobox":
                updateInputRatio();
                break;
            case "analysismodel":
                deleteData();
                break;
            case "analysissystem":
                this.getModel().setValue("analysismodel", null);
                this.getView().updateView("analysismodel");
                deleteData();
                break;
            case "sharefactor":
                changeShareFactor();
                break;
            // Changing a receive dimension value changes the grid's column values, so any ratio or
            // limit input already entered no longer matches and is reset.
            case "receivedimvalue":
                changeRate();
                break;
            case "mulbasedatafield":
                changeMeasure();
                break;
            case "limittype":
                updateLimitType();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation is checked. delFormCache() runs first so that a message left by
        // an earlier failed save is not mistaken for this one.
        if ("save".equals(operateKey)) {
            delFormCache();
            String shareType = this.getModel().getValue("receiverule").toString();
            // The checks run in order and stop at the first failure, which has already cancelled
            // the operation and stored its message.
            if(!checkSendEntity(args)){
                return;
            }
            if(!checkReceiveEntity(args)){
                return;
            }
            if(!checkSubjects(shareType,args)){
                return;
            }
            if(!checkShareFactor(shareType,args)){
                return;
            }
            // Limit rows are copied before the ratio grid is checked. This is because
            // checkAndSaveSubData() builds the ratio columns through getAllParams() and never
            // cancels because of limit data.
            checkAndSaveSubLimitData();

            checkAndSaveSubData(shareType, args);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        // The pa_expression form returns its condition as a JSON string. An empty result, for
        // example when the dialog is cancelled, leaves the previous condition and its text
        // unchanged.
        if ("closeCallbackFilter".equalsIgnoreCase(actionId)) {
            String filterJson = (String) result;
            if(StringUtils.isNotEmpty(filterJson)){
                // The readable text goes into accfilterclick, which checkSubjects() tests for
                // blank, while the raw JSON goes into accountfilter_tag so that the dialog can be
                // reopened with it.
                model.setValue("accfilterclick", getFilterDesc(filterJson));
                model.setValue("accountfilter_tag", result);
            }
        }
    }

    /**
     * Rebuilds the visible filter text from the stored JSON when a saved rule is shown, because
     * only accountfilter_tag holds the condition itself.
     */
    private void showAccountFilter(){
        Object filterJson = this.getModel().getValue("accountfilter_tag");
        if(Objects.isNull(filterJson)){
            return;
        }
        String filter=filterJson.toString();
        if (StringUtils.isNotEmpty(filter)) {
            this.getModel().setValue("accfilterclick", getFilterDesc(filter));
        }

    }


    /**
     * Opens pa_expression as a modal dialog, passing it the model's entity number, the current
     * condition JSON (null on first use), the model id and a proxy class name. The result comes
     * back through closedCallBack() under the action id "closeCallbackFilter".
     */
    private void showConditionForm(String entityNumber, DynamicObject analysisModel) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_expression");
        showParameter.setCaption(ResManager.loadKDString("取值条件", "PAShareRuleFormPlugin_2", "fi-pa-formplugin"));
        showParameter.getCustomParams().put("customParamFilterForm", entityNumber);
        showParameter.getCustomParams().put("customParamConditionJson", this.getModel().getValue("accountfilter_tag"));
        showParameter.getCustomParams().put("analysismodel", analysisModel.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackFilter"));
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaAllocationProxy");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private String getFilterDesc(String filterJson) {
        // Turns the stored condition JSON back into a FilterCondition and returns its filter text
        // wrapped as a LocaleString. Input that does not parse as a FilterCondition fails here.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        return new LocaleString(filterCondition.getFilter()).toString();
    }

    private BeforeF7SelectListener getModelBeforeF7SelectListener() {
        // The model lookup lists only models whose analysis_system equals the chosen system's id.
        // Opening it with no system cancels the lookup and shows a tip instead.
        return event -> {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            DynamicObject dy = model.getDataEntity().getDynamicObject("analysissystem");
            if (dy == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系。", "PAShareRuleFormPlugin_3", "fi-pa-formplugin"));
                event.setCancel(true);
                return;
            }
            long id = (Long) dy.getPkValue();
            QFilter filter = new QFilter("analysis_system", "=", id);
            event.addCustomQFilter(filter);
        };
    }

    private BeforeF7SelectListener getShareFactorBeforeF7SelectListener() {
        return event -> {
            // systemOrModelIsNull() shows its own tip, so the listener only has to copy the result
            // into the event's cancel flag.
            boolean cancel = systemOrModelIsNull();
            event.setCancel(cancel);
            if (cancel) {
                return;
            }
            DynamicObject dy = this.getModel().getDataEntity().getDynamicObject("analysismodel");
            long id = (Long) dy.getPkValue();
            // Only factors defined under the chosen analysis model are offered.
            QFilter filter = new QFilter("analysis_model", "=", id);
            event.addCustomQFilter(filter);
        };
    }

    private BeforeF7SelectListener getDimensionBeforeF7SelectListener() {
        return (event) -> {
            // Both the send and receive dimension lookups end up here, so both are limited the
            // same way.
            event.setCancel(systemOrModelIsNull());
            if (event.isCancel()) {
                return;
            }
            long analysisModelId = this.getModel().getDataEntity().getLong("analysismodel_id");
            // The allowed dimensions are the ones listed in the model's dimension_entry. Reading
            // analysismodel_id is safe only after the null check above.
            DynamicObjectCollection dys = PAAnalysisModelHelper.loadAnalysisModel(analysisModelId).getDynamicObjectCollection("dimension_entry");
            Set<Object> ids = dys.stream().map((dy) -> {
                return dy.get("dimension.id");
            }).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", ids);
            event.addCustomQFilter(filter);
            // A second filter from PARuleHelper is added on top of the id set, and the lookup must
            // satisfy both.
            event.addCustomQFilter(PARuleHelper.getDateTimeFilterInDimension());
        };
    }

    private BeforeF7SelectListener getMeasureBeforeF7SelectListener() {
        return (event) -> {
            event.setCancel(systemOrModelIsNull());
            if (event.isCancel()) {
                return;
            }
            long analysisModelId = this.getModel().getDataEntity().getLong("analysismodel_id");
            // Measures are taken from the model's measure_entry, then narrowed by fixed
            // measuretype and situationtype values. The values are compared as strings.
            DynamicObjectCollection dys = PAAnalysisModelHelper.loadAnalysisModel(analysisModelId).getDynamicObjectCollection("measure_entry");
            Set<Object> ids = dys.stream().map((dy) -> {
                return dy.get("measure.id");
            }).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", ids);
            filter.and("measuretype","=","1");
            filter.and("situationtype","=","0");
            event.addCustomQFilter(filter);
        };
    }
    /**
     * The reference measure lookup uses the same model measures as the multi-select field, but it
     * filters on situationtype alone, so it can offer measures that the multi-select field does
     * not.
     */
    private BeforeF7SelectListener getReferenceMeasureBeforeF7SelectListener() {
        return (event) -> {
            event.setCancel(systemOrModelIsNull());
            if (event.isCancel()) {
                return;
            }
            long analysisModelId = this.getModel().getDataEntity().getLong("analysismodel_id");
            DynamicObjectCollection dys = PAAnalysisModelHelper.loadAnalysisModel(analysisModelId).getDynamicObjectCollection("measure_entry");
            Set<Object> ids = dys.stream().map((dy) -> {
                return dy.get("measure.id");
            }).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", ids);
            filter.and("situationtype","=","0");
            event.addCustomQFilter(filter);
        };
    }

    /**
     * Returns true when either the analysis system or the analysis model is still empty, and in
     * that case shows a tip. The caller cancels the lookup.
     */
    private boolean systemOrModelIsNull() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object analysisSystem = model.getValue("analysissystem");
        Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem != null && analysisModel != null) {
            return false;
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择分析体系和分析模型。", "PAShareRuleFormPlugin_4", "fi-pa-formplugin"));
            return true;
        }
    }

    private void showSubLimitFlexInfo() {
        // Each saved limit row holds one grid row as a JSON map in subvaluelimit_tag. The maps are
        // collected into a list and serialised again as a single JSON array for the child page's
        // detailParams.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("savesublimit");
        if (!Objects.isNull(dynamicObjects) && dynamicObjects.size() > 0) {
            List<Map<String, String>> params = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String, String> subvaluelimit_tag = SerializationUtils.fromJsonString(dynamicObject.get("subvaluelimit_tag").toString(), Map.class);
                params.add(subvaluelimit_tag);
            }
            this.openLimitView(SerializationUtils.toJsonString(params));
        } else {
            // With no saved limit rows, the limit page still opens, but with no detail rows.
            this.openLimitView(null);
        }
    }

    private void showSubFlexInfo() {

        // The ratio page is rebuilt only if ratios were entered before, which is shown by
        // inputratiobox.
        boolean inputRate = (boolean) this.getModel().getValue("inputratiobox");
        if (inputRate) {
            String ruleType = this.getModel().getValue("receiverule").toString();
            // A factor rule takes its rows from the factor's entries again and not from
            // savesubflexdata, so later edits to the factor show up here.
            if (ShareTypeEnum.SHARE_FACTOR.getType().equalsIgnoreCase(ruleType)) {
                openRuleView(getShareFactorParam());
            } else {
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("savesubflexdata");
                // A fixed rule with no saved rows opens no page, and the receivesubflex container
                // stays as it is.
                if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
                    return;
                }
                List<Map<String, String>> params = new ArrayList<>();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, String> subvalue_tag = SerializationUtils.fromJsonString(dynamicObject.get("subvalue_tag").toString(), Map.class);
                    params.add(subvalue_tag);
                }
                this.openRuleView(SerializationUtils.toJsonString(params));
            }
        }
    }

    private void processShowFormData() {
        // The custom parameters are applied only when the form was opened with showSource
        // "pa_businessrule". Any other source leaves the model exactly as it was loaded.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object analysisSystem = parameter.getCustomParam("analysissystem");
        Object analysisModel = parameter.getCustomParam("analysismodel");
        Object showTBMain =  parameter.getCustomParam("showTBMain");
        Object source = parameter.getCustomParam("showSource");
        Object name = parameter.getCustomParam("name");
        Object enable = parameter.getCustomParam("showEnable");
        if (!ObjectUtils.isEmpty(source) && StringUtils.equals(source.toString(), "pa_businessrule")) {
            if (analysisSystem != null) {
                this.getModel().setValue("analysissystem", analysisSystem);
            }
            if (analysisModel != null) {
                this.getModel().setValue("analysismodel", analysisModel);
            }
            if (name != null) {
                Object objName = this.getModel().getValue("name");
                // The name is stored as a locale value, so the passed name is compared with its
                // current-language text and written only when they differ. A missing name is
                // always written.
                if(Objects.isNull(objName) || !StringUtils.equals(((OrmLocaleValue)objName).getLocaleValue(),name.toString())){
                    this.getModel().setValue("name", name);
                }
            }
            // A true showEnable makes the form read-only: the content panel is disabled and both
            // toolbars are hidden.
            if (enable != null && (boolean) enable) {
                getView().setEnable(Boolean.FALSE, "conentpanel");
                this.getView().setVisible(Boolean.FALSE, "toolbarap", "advcontoolbarap");
            }

            // When showTBMain is false, the title panel and the basic info section are hidden.
            if(!(boolean)showTBMain){
                getView().setVisible(Boolean.FALSE, "titleapanel","fs_baseinfo");
            }
        }
    }


    private void processDefaultData() {
        // Defaults are filled only when no analysis system is set yet, so a system passed in or
        // loaded with the rule is kept.
        Object value = this.getModel().getValue("analysissystem");
        if (!Objects.isNull(value)) {
            return;
        }
        // The query is ordered by number and limited to one row, so the list holds at most the
        // lowest-numbered analysis system. try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PAShareRuleFormPlugin.class.getName(), "pa_anasystemsetting",
                "id", null, "number", 1)) {
            List<Long> analysisSystemIds = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false)
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            if (analysisSystemIds.isEmpty()) {
                return;
            }
            // The system is set before the model is looked up, because the model query is
            // restricted to that system's id.
            this.getModel().setValue("analysissystem", analysisSystemIds.get(0));
            try (DataSet rows = QueryServiceHelper.queryDataSet(PAShareRuleFormPlugin.class.getName(), "pa_analysismodel",
                    "id", new QFilter("analysis_system", "=", analysisSystemIds.get(0)).toArray(), "number", 1)) {
                List<Long> ids = StreamSupport.stream(Spliterators.spliteratorUnknownSize(rows, Spliterator.SORTED), false)
                        .map(row -> row.getLong("id")).collect(Collectors.toList());
                // If the system has no analysis model, the system is still set and the model stays
                // empty.
                if (!ids.isEmpty()) {
                    this.getModel().setValue("analysismodel", ids.get(0));
                }
            }
        }
    }


    private void changeMeasure() {
        // Only a selection of exactly one measure is copied into the reference measure. Zero or
        // several selections leave the reference measure untouched.
        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("mulbasedatafield");
        if (value.size() == 1) {
            Object measure = this.getModel().getValue("measure");
            // A reference measure the user already chose is never overwritten.
            if (!Objects.isNull(measure)) {
                return;
            }
            DynamicObject dynamicObject = value.get(0);
            // Each row of the multi-select field wraps the chosen base data under fbasedataid, and
            // that object is what the single reference field takes.
            this.getModel().setValue("measure", dynamicObject.getDynamicObject("fbasedataid"));
        }
        this.getView().updateView("measure");
    }

    /**
     * Clears both the ratio and the limit input state, then hides both containers and closes both
     * child pages, so nothing stale stays on screen after the receive values change.
     */
    private void changeRate() {
        this.getView().getModel().setValue("inputratiobox", false);
        this.getView().updateView("inputratiobox");

        this.getView().getModel().setValue("limitbox", false);
        this.getView().updateView("limitbox");

        this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        this.getView().setVisible(Boolean.FALSE, "limitsubflex");
        this.closeChildPage("showPage");
        this.closeChildPage("showPageLimit");
    }

    /**
     * Unlike changeRate(), this resets only inputratiobox and leaves limitbox and the container
     * visibility as they are. It still closes both child pages.
     */
    private void changeShareFactor() {
        this.getView().getModel().setValue("inputratiobox", false);
        this.getView().updateView("inputratiobox");
        this.closeChildPage("showPage");
        this.closeChildPage("showPageLimit");
    }

    /**
     * Brings the form back to an empty state tied to no model: both entries are emptied, the
     * measure and factor selections are cleared, and all ratio and limit input is dropped.
     */
    private void deleteData() {
        this.getModel().deleteEntryData("receiveentryentity");
        this.getModel().deleteEntryData("sendentryentity");
        this.getModel().setValue("mulbasedatafield", null);
        this.getModel().setValue("sharefactor", null);
        this.getModel().setValue("measure", null);
        // After the factor is cleared: clearing it deletes the receive rows (receive plug-in).
        this.getModel().createNewEntryRow("receiveentryentity");

        this.getView().getModel().setValue("inputratiobox", false);
        this.getView().updateView("inputratiobox");

        this.getView().getModel().setValue("limitbox", false);
        this.getView().updateView("limitbox");
        this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        this.getView().setVisible(Boolean.FALSE, "limitsubflex");
        this.closeChildPage("showPage");
        this.closeChildPage("showPageLimit");
    }

    /**
     * A new limit type makes the saved ratio rows meaningless, so they are deleted and the ratio
     * page is closed. The limit page is left open.
     */
    private void updateLimitType() {
        this.getModel().deleteEntryData("savesubflexdata");
        this.closeChildPage("showPage");
    }

    private void updateInputRatio() {
        // Only unchecking acts: the ratio page is closed, its saved rows are deleted and the
        // container is hidden. Checking the box does nothing here.
        boolean inputRatio = (boolean) this.getModel().getValue("inputratiobox");
        if (!inputRatio) {
            this.closeChildPage("showPage");
            this.getModel().deleteEntryData("savesubflexdata");
            this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        }
    }

    private String getShareFactorParam() {
        // Returns null when no factor is selected, so openRuleView() gets no detail rows.
        Object shareFactor = this.getModel().getValue("sharefactor");
        if (Objects.isNull(shareFactor)) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) shareFactor;
        Object pkValue = dynamicObject.getPkValue();
        String metaName = dynamicObject.getDataEntityType().getName();
        // The selected factor is reloaded by its primary key from its own entity type, because the
        // entries of share_factor_entry are needed.
        DynamicObject loadedFactor = BusinessDataServiceHelper.loadSingleFromCache(metaName, new QFilter("id", "=", pkValue).toArray());
        if (Objects.isNull(loadedFactor)) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = loadedFactor.getDynamicObjectCollection("share_factor_entry");
        List<Map<String, Object>> params = new ArrayList<>(dynamicObjectCollection.size());
        Map<String, Object> param = null;
        // Each factor entry becomes one map with its value_pks_tag under shareKeyIds and its value
        // under sharevalue. A factor with two entries gives a JSON array of two maps.
        for (DynamicObject dy : dynamicObjectCollection) {
            param = new HashMap<>();
            Object idKey = dy.get("value_pks_tag");
            Object value = dy.get("value");
            param.put("shareKeyIds", idKey);
            param.put("sharevalue", value);
            params.add(param);
        }
        return SerializationUtils.toJsonString(params);
    }

    private String getShareFactorType() {
        // The factor type matters only for a factor rule. For every other rule the child page gets
        // a null factortype.
        String ruleType = this.getModel().getValue("receiverule").toString();
        if (!ShareTypeEnum.SHARE_FACTOR.getType().equals(ruleType)) {
            return null;
        }
        Object shareFactor = this.getModel().getValue("sharefactor");
        if (Objects.isNull(shareFactor)) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) shareFactor;
        Object pkValue = dynamicObject.getPkValue();
        String metaName = dynamicObject.getDataEntityType().getName();
        DynamicObject loadedFactor = BusinessDataServiceHelper.loadSingleFromCache(metaName, new QFilter("id", "=", pkValue).toArray());
        if (Objects.isNull(loadedFactor)) {
            return null;
        }
        // The loaded factor's factortype is passed on as a string. It also decides, in
        // shareFactorPubPeriod(), whether a period column comes first.
        return loadedFactor.get("factortype").toString();

    }


    /**
     * A new receive rule resets all ratio and limit input and rebuilds the receive entry from a
     * single empty row.
     */
    private void updateShareRuleType() {
        this.getView().getModel().setValue("inputratiobox", false);
        this.getView().updateView("inputratiobox");
        this.getView().getModel().setValue("limitbox", false);
        this.getView().updateView("limitbox");
        this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        Object value = this.getModel().getValue("receiverule");
        // The toolbar is shown for every rule except the factor rule, where the ratios come from
        // the factor.
        this.getView().setVisible(!ShareTypeEnum.SHARE_FACTOR.getType().equalsIgnoreCase(value.toString()), "toolbarap");
        String shareType = value.toString();
        // A factor selection is kept only while the factor rule is active.
        if (!shareType.equalsIgnoreCase(ShareTypeEnum.SHARE_FACTOR.getType())) {
            this.getView().getModel().setValue("sharefactor", null);
        }
        this.getView().getModel().deleteEntryData("receiveentryentity");
        this.getModel().createNewEntryRow("receiveentryentity");
        this.closeChildPage("showPage");
        this.closeChildPage("showPageLimit");
    }

    private void closeChildPage(String pageId) {
        // Reads the child page's id from the page cache under the given key, where openRuleView()
        // or openLimitView() stored it. A blank id means the page was never opened and nothing is
        // done.
        String childPageId = this.getPageCache().get(pageId);
        if (StringUtils.isNotBlank(childPageId)) {
            IFormView view = this.getView();
            IFormView childView = view.getView(childPageId);
            if (!Objects.isNull(childView)) {
                // After closing, sendFormAction pushes the child view's pending actions to the
                // client so that the closed page is removed there too.
                childView.close();
                view.sendFormAction(childView);
                // The cache key is removed only when the view was found. A stale id whose view is
                // gone stays in the cache.
                this.getPageCache().remove(pageId);
            }
        }
    }

    private void openLimitView(String valueStr) {
        // Embeds pa_sharerulelimitcomb inside the limitsubflex container. Its columns are only the
        // receive dimensions from setParameter(), without the period or rate columns.
        FormShowParameter paramEdit = new FormShowParameter();
        paramEdit.setFormId("pa_sharerulelimitcomb");
        paramEdit.getOpenStyle().setTargetKey("limitsubflex");
        paramEdit.getOpenStyle().setShowType(ShowType.InContainer);
        List<Map<String, Object>> params = setParameter();
        paramEdit.setCustomParam("params", SerializationUtils.toJsonString(params));
        paramEdit.setCustomParam("detailParams", valueStr);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object enable = parameter.getCustomParam("showEnable");
        if (enable != null && (boolean) enable) {
            // showEnable is passed on only when true, so a read-only parent also makes the limit
            // page read-only.
            paramEdit.setCustomParam("showEnable", enable);
        }
        IPageCache pageCache = this.getView().getPageCache();
        // The page id is cached before showForm, because checkAndSaveSubLimitData() and
        // setLimitParams() find the page through this key.
        pageCache.put("showPageLimit", paramEdit.getPageId());
        this.getView().showForm(paramEdit);
    }

    private void openRuleView(String valueStr) {
        // Embeds pa_sharerulereceiveshow inside the receivesubflex container. Its columns come
        // from getAllParams() in the order period, receive dimensions, then value and rate.
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("pa_sharerulereceiveshow");
        parameEdit.getOpenStyle().setTargetKey("receivesubflex");
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
        List<Map<String, Object>> params = getAllParams();
        parameEdit.setCustomParam("params", SerializationUtils.toJsonString(params));
        parameEdit.setCustomParam("shareType", this.getModel().getValue("receiverule"));
        parameEdit.setCustomParam("detailParams", valueStr);
        parameEdit.setCustomParam("factortype", getShareFactorType());
        // Limit rows are added last, so the ratio page can narrow its rows to the combinations
        // chosen on the limit page.
        setLimitParams(parameEdit);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("showPage", parameEdit.getPageId());
        this.getView().showForm(parameEdit);
    }

    private void setLimitParams(FormShowParameter paramEdit) {
        // Limit keys are sent only when limit mode is on.
        boolean limit = (boolean) this.getModel().getValue("limitbox");
        if (!limit) {
            return;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity("savesublimit");
        // With no saved limit rows, or a blank key on the first one, the keys are built from the
        // limit page that is open now. Otherwise the saved keys are used.
        if (entity.isEmpty() || StringUtils.isBlank(entity.get(0).get("subdataidlimit").toString())) {
            List<String> receiveField = this.getReceiveField();
            if (receiveField.isEmpty()) {
                return;
            }
            IPageCache pageCache = this.getView().getPageCache();
            String showPage = pageCache.get("showPageLimit");
            // If the limit page is not open or its data has not loaded, no limit parameters are
            // sent.
            IFormView view = this.getView().getView(showPage);
            if (Objects.isNull(view)) {
                return;
            }
            IDataModel model = view.getModel();
            boolean dataLoaded = model.isDataLoaded();
            if (!dataLoaded) {
                return;
            }
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentitylimit");
            if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
                return;
            }
            // Each limit grid row becomes one comma-separated key. Its cells are read in the order
            // of getReceiveField(), base data contributes its id, and a plain value contributes
            // itself.
            List<String> keyValue = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < receiveField.size(); i++) {
                    Object obj = dynamicObject.get(receiveField.get(i));
                    // Empty cells are skipped, not written as blanks. A row with dept_0 pointing
                    // to a record with id 101, an empty prod_1 and "A" in a third column gives
                    // "101,A".
                    if (Objects.isNull(obj) || StringUtils.isBlank(obj.toString())) {
                        continue;
                    }
                    if (obj instanceof DynamicObject) {
                        DynamicObject dynamic = (DynamicObject) obj;
                        Object id = dynamic.get("id");
                        stringBuilder.append(',').append(id);
                    } else {
                        stringBuilder.append(',').append(obj);
                    }
                }
                if (StringUtils.isNotBlank(stringBuilder)) {
                    // Every value is preceded by a comma, so substring(1) removes only the first
                    // one. A row with no filled cells adds no key.
                    keyValue.add(stringBuilder.substring(1));
                }
            }
            if (keyValue.isEmpty()) {
                return;
            }
            paramEdit.setCustomParam("limitParams", SerializationUtils.toJsonString(keyValue));
            paramEdit.setCustomParam("limittype", this.getModel().getValue("limittype"));
        } else {
            List<String> idsStr = new ArrayList<>();
            // Saved keys are used exactly as stored by saveSubLimitDataToEntry(), one per saved
            // row.
            for (DynamicObject dy : entity) {
                Object subdataidlimit = dy.get("subdataidlimit");
                idsStr.add(subdataidlimit.toString());
            }
            if (idsStr.isEmpty()) {
                return;
            }
            paramEdit.setCustomParam("limitParams", SerializationUtils.toJsonString(idsStr));
            paramEdit.setCustomParam("limittype", this.getModel().getValue("limittype"));
        }
    }

    /**
     * Each column key is the dimension number in lower case, as the page's columns, plus the count
     * of filled rows before it, so skipped rows do not use up an index. Rows DEPT, (empty), prod
     * give dept_0 and prod_1.
     */
    private List<String> getReceiveField() {
        List<String> params = new ArrayList<>(16);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("receiveentryentity");
        if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
            return params;
        }
        // The counter goes up only for rows that are kept.
        int i = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            Object receivedimension = dynamicObject.get("receivedimension");
            Object dimValue = dynamicObject.get("receivedimvalue");
            if (Objects.isNull(receivedimension) || Objects.isNull(dimValue) || StringUtils.isBlank(dimValue.toString())) {
                continue;
            }
            DynamicObject base = (DynamicObject) receivedimension;
            Object dimensionSourceNumber = base.get("number");
            params.add(dimensionSourceNumber.toString().toLowerCase()+"_"+i);
            ++i;
        }
        return params;
    }

    /**
     * Builds one column descriptor for each receive row that has both a dimension and a value. The
     * child pages use these descriptors to lay out and key their grid columns.
     */
    private List<Map<String, Object>> setParameter() {
        List<Map<String, Object>> params = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("receiveentryentity");
        if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
            return params;
        }

        Map<String, Object> param;
        for (DynamicObject dynamicObject : entryEntity) {
            param = new HashMap<>();
            Object receivedimension = dynamicObject.get("receivedimension_id");
            DimensionTypeEnum receiveDimType = DimensionTypeEnum.getEnum(dynamicObject.getString("receivedimtype"));
            Object receiveMateName = dynamicObject.get("receivematename");
            String receivedimvalue = "";
            String receivedimid = "";
            List<String> receiveDimensionValue;
            String text = dynamicObject.getString("receivedimensiontext_tag");
            // The text tag, when present, takes priority over the plain value and id fields.
            if (StringUtils.isNotBlank(text)) {
                // For a dimension of type OTHER, the tag is free text, and each line of it is one
                // value.
                if (DimensionTypeEnum.OTHER == receiveDimType) {
                    receivedimvalue = text;
                    receiveDimensionValue = Arrays.asList(text.split("\n"));
                } else {
                    // For other dimension types, the tag is a JSON map from id to display name.
                    // values() and keySet() of the same HashMap iterate in the same order, so
                    // names and ids line up. For example, {"11":"East","12":"West"} gives
                    // "East,West" and "11,12".
                    HashMap<String, String> map = JSON.parseObject(text,
                            new TypeReference<HashMap<String, String>>() {
                            });
                    receivedimvalue = String.join(",", map.values());
                    receivedimid = String.join(",", map.keySet());
                    receiveDimensionValue = new ArrayList<>(map.keySet());
                }
            } else {
                receivedimvalue = dynamicObject.getString("receivedimvalue");
                receivedimid = dynamicObject.getString("receivedimid");
                // Without the tag, an OTHER row lists its values split by commas, and any other
                // row lists its ids split by commas.
                receiveDimensionValue = DimensionTypeEnum.OTHER == receiveDimType ? Arrays.asList(receivedimvalue.split(","))
                        : Arrays.asList(receivedimid.split(","));
            }
            // A row missing either a dimension or a value adds no column, and its partly filled
            // map is dropped.
            if (StringUtils.isBlank(receivedimension) || StringUtils.isBlank(receivedimvalue)) {
                continue;
            }
            // The dimension is loaded to get its display name and number. columnNumber is the
            // number in lower case, the same as in getReceiveField(), so the grid keys on both
            // sides match.
            DynamicObject base = PADimensionHelper.loadDimension(receivedimension);
            Object dimensionSourceName = base.get("name");
            Object dimensionSourceNumber = base.get("number");
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) dimensionSourceName;
            param.put("columnKey", receiveMateName);
            param.put("columnName", ormLocaleValue.getLocaleValue());
            param.put("columnNumber", dimensionSourceNumber.toString().toLowerCase());
            param.put("receivedimvalue", receivedimvalue);
            param.put("receivedimid", receivedimid);
            param.put("receivedimtype", dynamicObject.getString("receivedimtype"));
            param.put("receivematename", receiveMateName);
            param.put("receiveDimensionValue", SerializationUtils.toJsonString(receiveDimensionValue));
            param.put("receivedimensiontext_tag", text);
            params.add(param);
        }
        return params;
    }

    /**
     * Adds the trailing input columns that depend on the rule. A factor rule gets a value column
     * and a rate column, a fixed rule gets only the rate column, and any other rule gets none.
     */
    private List<Map<String, Object>> setPublic() {
        String ruleType = this.getModel().getValue("receiverule").toString();
        List<Map<String, Object>> paramsList = new ArrayList<>();
        if (ShareTypeEnum.SHARE_FACTOR.getType().equalsIgnoreCase(ruleType)) {
            shareFactorPub(paramsList);
        } else if (ShareTypeEnum.SHARE_FIXED.getType().equalsIgnoreCase(ruleType)) {
            Map<String, Object> rateColumn = new HashMap<>();
            rateColumn.put("columnName", ResManager.loadKDString("分摊比例(%)", "PAShareRuleFormPlugin_5", "fi-pa-formplugin"));
            rateColumn.put("columnNumber", "sharerate");
            rateColumn.put("receivedimtype", "decimal");
            rateColumn.put("receivematename", "decimal");
            paramsList.add(rateColumn);
        }
        return paramsList;
    }

    /**
     * Adds a leading period column only for a factor rule whose selected factor has factortype
     * "0". The column is pre-filled with the periods that cover today's date.
     */
    private List<Map<String, Object>> shareFactorPubPeriod() {
        String ruleType = this.getModel().getValue("receiverule").toString();
        List<Map<String, Object>> list = new ArrayList<>();
        if (!ShareTypeEnum.SHARE_FACTOR.getType().equalsIgnoreCase(ruleType)) {
            return list;
        }
        Object value = this.getModel().getValue("sharefactor");
        if(Objects.isNull(value)){
            return list;
        }
        DynamicObject selectedFactor = (DynamicObject)value;
        Object pkValue = selectedFactor.getPkValue();
        String metaName =selectedFactor.getDataEntityType().getName();
        // The factor is reloaded from the cache to read factortype. A factor with no factortype
        // gives no period column.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(metaName, new QFilter("id", "=", pkValue).toArray());
        Object factorType = dynamicObject.get("factortype");
        if (Objects.isNull(factorType)) {
            return list;
        }
        if (factorType.equals("0")) {
            Map<String, Object> periodColumn = new HashMap<>();
            periodColumn.put("columnName", ResManager.loadKDString("期间", "PAShareRuleFormPlugin_6", "fi-pa-formplugin"));
            periodColumn.put("columnNumber", "period");
            periodColumn.put("receivedimid", getNowPeriodIds());
            periodColumn.put("receivedimvalue", getNowPeriodNumber());
            periodColumn.put("receivedimtype", "1");
            periodColumn.put("receivematename", "bd_period");
            periodColumn.put("columnKey", "bd_period");
            list.add(periodColumn);
        }
        return list;
    }
    private String  getNowPeriodNumber() {
        // Falls back to the literal "period" when no period matches the filter.
        String numberStr = "period";
        QFilter qFilter = getQFilter2Select();
        DynamicObject dynamicObjectPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{qFilter});
        if (Objects.isNull(dynamicObjectPeriod)) {
            return  numberStr;
        }
        return dynamicObjectPeriod.getString("number");
    }

    private String getNowPeriodIds() {
        String pkStr = "0";
        QFilter qFilter = getQFilter2Select();
        // Every matching period is loaded, not just one. Their primary keys are joined with
        // commas, so keys 5 and 6 give "5,6". If none match, the result is "0".
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[]{qFilter});
        if (objectDynamicObjectMap.isEmpty()) {
            return pkStr;
        }
        StringBuilder stringBuilder = new StringBuilder();
        Set<Object> objects = objectDynamicObjectMap.keySet();
        for (Object pk : objects) {
            stringBuilder.append(',').append(pk);
        }
        if (StringUtils.isNotBlank(stringBuilder.toString())) {
            pkStr = stringBuilder.substring(1);
        }
        return pkStr;
    }

    /**
     * Selects periods that contain today: begindate is on or before today and enddate is strictly
     * after it. If the model has a period dimension that loads, the filter is also limited to that
     * dimension's type.
     */
    private QFilter getQFilter2Select() {
        LocalDate date = LocalDate.now();
        QFilter qFilter = new QFilter("begindate", "<=", date);
        qFilter.and("enddate", ">", date);
        Object analysisModelId = this.getModel().getDataEntity().get("analysismodel_id");
        DynamicObject analysisModel = PAAnalysisModelHelper.loadAnalysisModel(analysisModelId);
        // The period dimension is the first dimension_entry whose necessity_dim equals the PERIOD
        // code. Only the first match is used.
        Object dimensionId = analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                .filter(p -> DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim")))
                .map(p -> p.getDynamicObject("dimension").getPkValue())
                .findFirst()
                .orElse(null);
        DynamicObject dynamicObject = PADimensionHelper.loadDimension(dimensionId);
        // If no dimension loads, only the date range is applied.
        if (Objects.isNull(dynamicObject)) {
            return qFilter;
        }
        QFilter typeQFilter = PADimensionHelper.getDimensionTypeQFilter(dynamicObject);
        if (!Objects.isNull(typeQFilter)) {
            qFilter.and(typeQFilter);
        }
        return qFilter;
    }

    private void shareFactorPub(List<Map<String, Object>> paramsList) {
        // Without a selected factor, no value or rate column is added, even for a factor rule.
        Object value = this.getModel().getValue("sharefactor");
        if (Objects.isNull(value)) {
            return;
        }
        Map<String, Object> valueColumn = new HashMap<>();
        valueColumn.put("columnName", ResManager.loadKDString("值", "PAShareRuleFormPlugin_7", "fi-pa-formplugin"));
        valueColumn.put("columnNumber", "sharevalue");
        valueColumn.put("receivedimtype", "decimal");
        valueColumn.put("receivematename", "decimal");
        paramsList.add(valueColumn);
        Map<String, Object> rateColumn = new HashMap<>();
        rateColumn.put("columnName", ResManager.loadKDString("分摊比例(%)", "PAShareRuleFormPlugin_5", "fi-pa-formplugin"));
        rateColumn.put("columnNumber", "sharerate");
        rateColumn.put("receivedimtype", "decimal");
        rateColumn.put("receivematename", "decimal");
        paramsList.add(rateColumn);

    }


    /**
     * A factor rule cannot be saved without a factor. Other rule types pass unchanged.
     */
    private boolean checkShareFactor(String shareType, BeforeDoOperationEventArgs args) {
        if(ShareTypeEnum.SHARE_FACTOR.getType().equals(shareType)){
            Object value = this.getModel().getValue("sharefactor");
            if(Objects.isNull(value)){
                addFormCache(ResManager.loadKDString("请先选择分摊因子。", "PAShareRuleFormPlugin_9", "fi-pa-formplugin"));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }
    /**
     * Stores the error text in the page cache under shareRuleErrorKey and replaces any earlier
     * message. The save checks call this right before cancelling the operation.
     */
    private void addFormCache(String errorMess) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("shareRuleErrorKey");
        pageCache.put("shareRuleErrorKey", errorMess);
    }
    private void delFormCache() {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("shareRuleErrorKey");
    }

    private boolean checkSendEntity(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        // These getValue calls on entry fields read the entry's current row. The resulting flag
        // tells PARuleHelper.processCache whether that row is completely blank.
        boolean sendEntryEmpty = ObjectUtils.isEmpty(model.getValue("senddimension")) && ObjectUtils.isEmpty(model.getValue("combofield")) && StringUtils.isBlank(model.getValue("dimensionvalue"));
        PARuleHelper.processCache(this, sendEntryEmpty);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sendentryentity");
        // Every send row needs a dimension and a condition. The first incomplete row cancels the
        // save and reports only that row's problem.
        for (DynamicObject dy : entryEntity) {
            Object dim = dy.get("senddimension");
            String condition = dy.getString("combofield");
            String dimValue = dy.getString("dimensionvalue");
            if (Objects.isNull(dim)) {
                addFormCache(ResManager.loadKDString("请先输入发送方维度。", "PAShareRuleFormPlugin_10", "fi-pa-formplugin"));
                args.setCancel(true);
                return false;
            }
            if (Objects.isNull(condition) || StringUtils.isBlank(condition)) {
                addFormCache(ResManager.loadKDString("请先输入发送方条件。", "PAShareRuleFormPlugin_11", "fi-pa-formplugin"));
                args.setCancel(true);
                return false;
            }
            // A dimension value is required only when the condition equals the factor or subject
            // type value.
            if (Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_SUBJECT.getType()).contains(condition)
                    && (Objects.isNull(dimValue) || StringUtils.isBlank(dimValue))) {
                   addFormCache(ResManager.loadKDString("请先输入发送方维度值。", "PAShareRuleFormPlugin_12", "fi-pa-formplugin"));
                   args.setCancel(true);
                   return false;
            }

        }
        return true;
    }
    private boolean checkReceiveEntity(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("receiveentryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            // A receive row with no dimension is allowed and is ignored. Only a row that has a
            // dimension but a blank value fails.
            Object dimValue = dynamicObject.get("receivedimvalue");
            Object dim = dynamicObject.get("receivedimension");
            if (!Objects.isNull(dim) && StringUtils.isNotBlank(dim.toString()) &&
                    (Objects.isNull(dimValue) || StringUtils.isBlank(dimValue.toString()))) {
                addFormCache(ResManager.loadKDString("请先输入接收方维度值。", "PAShareRuleFormPlugin_13", "fi-pa-formplugin"));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }
    private boolean checkSubjects(String shareType, BeforeDoOperationEventArgs args) {
        // A subject-based rule must also have a reference measure, an account filter and a limit
        // type, and they are checked in that order.
        if (shareType.equals(ShareTypeEnum.SHARE_SUBJECT.getType())) {
            Object measure = this.getModel().getValue("measure");
            if ( Objects.isNull(measure) || StringUtils.isBlank(measure.toString())) {
                    addFormCache(ResManager.loadKDString("请先输入参考度量值。", "PAShareRuleFormPlugin_14", "fi-pa-formplugin"));
                    args.setCancel(true);
                    return false;
            }
            // The account filter is tested through its display text, which closedCallBack() and
            // showAccountFilter() fill in.
            Object filterAccount = this.getModel().getValue("accfilterclick");
            if( Objects.isNull(filterAccount) || StringUtils.isBlank(filterAccount.toString())){
                    addFormCache(ResManager.loadKDString("请先输入科目过滤条件。", "PAShareRuleFormPlugin_15", "fi-pa-formplugin"));
                    args.setCancel(true);
                    return false;
            }
            Object limitType = this.getModel().getValue("limittype");
            if ( Objects.isNull(limitType) || StringUtils.isBlank(limitType.toString())) {
                    addFormCache(ResManager.loadKDString("请先选择限定方式。", "PAShareRuleFormPlugin_16", "fi-pa-formplugin"));
                    args.setCancel(true);
                    return false;
            }
        }
        return true;
    }
    /**
     * Copies the open limit grid into the savesublimit entry. It never cancels the save: if the
     * page is missing, not loaded or empty, the previously saved limit rows stay as they are.
     */
    private void checkAndSaveSubLimitData() {
        IPageCache pageCache = this.getView().getPageCache();
        String showPage = pageCache.get("showPageLimit");
        IFormView view = this.getView().getView(showPage);
        if (Objects.isNull(view)) {
            return;
        }
        IDataModel model = view.getModel();
        boolean dataLoaded = model.isDataLoaded();
        if (!dataLoaded) {
            return;
        }

        DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentitylimit");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
            return;
        }else{
        // The columns are only the receive dimensions, the same list openLimitView() gave the
        // page, so the position suffixes match the grid keys.
        List<Map<String, Object>> params = setParameter();
        // getSubValue() and getSubValueStr() skip exactly the same incomplete rows, so the JSON
        // list and the key list stay aligned index by index.
        List<String> jsonList = getSubValue(dynamicObjects, params);
        List<String> keyList = getSubValueStr(dynamicObjects, params);
        if (jsonList.size() <= 0) {
            return;
        }
        // The limit box is set only when limit rows are saved.
        this.getModel().setValue("limitbox", true);
        saveSubLimitDataToEntry(keyList, jsonList);
        }
    }

    /**
     * Only factor and fixed rules have ratio input to check and store.
     */
    private void checkAndSaveSubData(String shareType, BeforeDoOperationEventArgs args) {
        if (!Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_FIXED.getType()).contains(shareType)) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        String showPage = pageCache.get("showPage");
        IFormView view = this.getView().getView(showPage);
        // A missing ratio page or an empty grid cancels the save with a "please enter share
        // ratios" message. A page that has not loaded returns without cancelling.
        if (Objects.isNull(view)) {
            addFormCache(ResManager.loadKDString("请先输入分摊比例。", "PAShareRuleFormPlugin_17", "fi-pa-formplugin"));
            args.setCancel(true);
            return;
        }
        IDataModel model = view.getModel();
        boolean dataLoaded = model.isDataLoaded();
        if (!dataLoaded) {
            return;
        }
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
            addFormCache(ResManager.loadKDString("请先输入分摊比例。", "PAShareRuleFormPlugin_17", "fi-pa-formplugin"));
            args.setCancel(true);
            return;
        }
        // The same descriptor list that built the grid in openRuleView() is used, so every
        // columnNumber_index key reads the same cell.
        List<Map<String, Object>> paramsAll = getAllParams();

        // The cancel flag is set from the rate check, but the rows are still written to
        // savesubflexdata below, even when the total is not 100.
        args.setCancel(checkSubRate(shareType, dynamicObjects, paramsAll));
        List<String> jsonList = getSubValue(dynamicObjects, paramsAll);

        if (jsonList.size() <= 0) {
            return;
        }
        // The rows are stored, and the ratio input is then marked as present, so that
        // afterBindData() reopens the page from them.
        saveSubDataToEntry(jsonList, jsonList.size());
        this.getView().setVisible(Boolean.TRUE, "receivesubflex");
        this.getModel().setValue("inputratiobox", true);
    }

    private List<Map<String, Object>> getAllParams() {
        // The order is period, receive dimensions, then the trailing columns. Keys take their
        // position as suffix, so period, dept and sharerate become period_0, dept_1 and
        // sharerate_2. Changing this order shifts every key.
        List<Map<String, Object>> paramsAll = new ArrayList<>();
        List<Map<String, Object>> maps = shareFactorPubPeriod();
        if (!CollectionUtils.isEmpty(maps)) {
            paramsAll.addAll(maps);
        }
        paramsAll.addAll(setParameter());
        paramsAll.addAll(setPublic());
        return paramsAll;
    }

    /**
     * Returns true, meaning cancel, when the fixed-rule rates do not add up to exactly 100. Any
     * other rule returns false.
     */
    private boolean checkSubRate(String shareType, DynamicObjectCollection dynamicObjects, List<Map<String, Object>> paramsAll) {
        if (!ShareTypeEnum.SHARE_FIXED.getType().equals(shareType)) {
            return false;
        }
        BigDecimal total = new BigDecimal(0);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            int j = 0;
            for (Map<String, Object> map : paramsAll) {
                Object columnNumber = map.get("columnNumber");
                String column = columnNumber.toString()+"_"+j;
                // Only descriptors whose key contains sharerate are summed, across all grid rows.
                if (column.contains("sharerate")) {
                    Object rate = dynamicObject.get(column);
                    total = total.add((BigDecimal)rate);
                }
                j++;
            }
        }
        // compareTo ignores scale, so 100.00 passes just like 100. Rates of 30 and 70 pass, while
        // 30 and 60 give 90 and fail.
        if (total.compareTo(new BigDecimal("100"))==0) {
            return false;
        }
        addFormCache(ResManager.loadKDString("分摊比例总和只能为100%。", "PAShareRuleFormPlugin_18", "fi-pa-formplugin"));
        return true;
    }

    /**
     * Replaces all savesublimit rows. The i-th row gets the i-th comma key as subdataidlimit, the
     * i-th JSON map as subvaluelimit_tag, and its first ten characters as subvaluelimit. keyList
     * must be at least as long as jsonList.
     */
    private void saveSubLimitDataToEntry(List<String> keyList, List<String> jsonList) {
        IDataModel model = this.getModel();
        model.deleteEntryData("savesublimit");
        // beginInit and endInit wrap the bulk row creation, and setValueFast writes straight into
        // the rows instead of going through setValue.
        model.beginInit();
        model.batchCreateNewEntryRow("savesublimit", jsonList.size());
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("savesublimit");
        DynamicProperty subDataIdLimit = dynamicObjects.getDynamicObjectType().getProperty("subdataidlimit");
        DynamicProperty subValueLimitTag = dynamicObjects.getDynamicObjectType().getProperty("subvaluelimit_tag");
        DynamicProperty subValueLimit = dynamicObjects.getDynamicObjectType().getProperty("subvaluelimit");
        DynamicObject entry;
        for (int i = 0; i < jsonList.size(); i++) {
            entry = dynamicObjects.get(i);
            subDataIdLimit.setValueFast(entry, keyList.get(i));
            subValueLimitTag.setValueFast(entry, jsonList.get(i));
            // substring(0, 10) requires every JSON string to be at least ten characters long. A
            // shorter one throws.
            subValueLimit.setValueFast(entry, jsonList.get(i).substring(0, 10));
        }
        model.endInit();
    }

    /**
     * Replaces all savesubflexdata rows with the first count JSON strings. Each row gets its
     * position, from 0 to count - 1, as subdataid, and a ten-character prefix as its display
     * value.
     */
    private void saveSubDataToEntry(List<String> jsonList, int count) {
        IDataModel model = this.getModel();
        model.deleteEntryData("savesubflexdata");
        model.beginInit();
        model.batchCreateNewEntryRow("savesubflexdata", count);
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("savesubflexdata");
        DynamicProperty subDataId = dynamicObjects.getDynamicObjectType().getProperty("subdataid");
        DynamicProperty subValueTag = dynamicObjects.getDynamicObjectType().getProperty("subvalue_tag");
        DynamicProperty subValue = dynamicObjects.getDynamicObjectType().getProperty("subvalue");
        DynamicObject entry;
        for (int i = 0; i < count; i++) {
            entry = dynamicObjects.get(i);
            subDataId.setValueFast(entry, i);
            subValueTag.setValueFast(entry, jsonList.get(i));
            subValue.setValueFast(entry, jsonList.get(i).substring(0, 10));
        }
        model.endInit();
    }

    /**
     * Turns each grid row into a JSON map from column key to cell value, keeping the descriptor
     * order. Rows with any empty cell are left out entirely.
     */
    private List<String> getSubValue(DynamicObjectCollection dynamicObjects, List<Map<String, Object>> paramsAll) {
        List<String> jsonList = new ArrayList<>();
        DynamicObject dynamicObject;
        Object cellValue;
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Map<String, Object> jsonMap =  new LinkedHashMap<>();
            dynamicObject = dynamicObjects.get(i);
            int j = 0;
            for (Map<String, Object> map : paramsAll) {
                Object columnNumber = map.get("columnNumber");
                Object mateType = map.get("receivedimtype");
                Object dimValue = map.get("receivedimensiontext_tag");
                String column = columnNumber.toString()+"_"+j;
                // Columns with no type, type OTHER, DENUMS or decimal hold plain text and are read
                // as strings. Every other type is treated as base data and stored by its id.
                if (Objects.isNull(mateType) || DimensionTypeEnum.OTHER.getCodeString().equalsIgnoreCase(mateType.toString())
                        || "decimal".equalsIgnoreCase(mateType.toString())
                        || DimensionTypeEnum.DENUMS.getCodeString().equalsIgnoreCase(mateType.toString())) {
                    String string = dynamicObject.getString(column);
                    if (StringUtils.isBlank(string)) {
                        // One blank cell discards the whole row. A row {dept_0: record 7,
                        // sharerate_1: "40"} gives {"dept_0":7,"sharerate_1":"40"}, but the same
                        // row with an empty rate gives nothing.
                        jsonMap =  new LinkedHashMap<>();
                        break;
                    }
                    jsonMap.put(column, string);
               } else {
                    cellValue = dynamicObject.get(column);
                    if(Objects.isNull(cellValue)){
                        jsonMap =  new LinkedHashMap<>();
                        break;
                    }
                    Object id =((DynamicObject) dynamicObject.get(column)).get("id");
                    jsonMap.put(column, id);
                }
                j++;
            }
            if(!jsonMap.isEmpty()){
               jsonList.add(JSON.toJSONString(jsonMap));
            }
        }
        return jsonList;
    }

    /**
     * Uses the same column walk as getSubValue(), but joins the values with commas into one key
     * per row. The row from that example gives "7,40".
     */
    private List<String> getSubValueStr(DynamicObjectCollection dynamicObjects, List<Map<String, Object>> paramsAll) {
        List<String> jsonList = new ArrayList<>();
        DynamicObject dynamicObject;
        Object cellValue;
        for (int i = 0; i < dynamicObjects.size(); i++) {
            dynamicObject = dynamicObjects.get(i);
            int j = 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (Map<String, Object> map : paramsAll) {
                Object mateType = map.get("receivedimtype");
                Object columnNumber = map.get("columnNumber");
                String column = columnNumber.toString()+"_"+j;
                if (Objects.isNull(mateType) || DimensionTypeEnum.OTHER.getCodeString().equalsIgnoreCase(mateType.toString())
                        || DimensionTypeEnum.DENUMS.getCodeString().equalsIgnoreCase(mateType.toString())
                        || "decimal".equalsIgnoreCase(mateType.toString())) {
                    String string = dynamicObject.getString(column);
                    if (StringUtils.isBlank(string)) {
                        // Clearing the builder drops a row as soon as one of its cells is blank,
                        // which matches the rows that getSubValue() drops.
                        stringBuilder.setLength(0);
                        break;
                    }
                    stringBuilder.append(',').append(string);
               } else {
                    cellValue = dynamicObject.get(column);
                    if (Objects.isNull(cellValue)) {
                        stringBuilder.setLength(0);
                        break;
                    }
                    Object id = ((DynamicObject)dynamicObject.get(column)).get("id");
                    stringBuilder.append(',').append(id);
                }
                j++;
            }
            if(StringUtils.isNotBlank(stringBuilder)){
                // Each value was written with a leading comma, so removing the first character
                // leaves the values joined only by commas between them.
                jsonList.add(stringBuilder.substring(1));
            }
        }
        return jsonList;
    }

}
