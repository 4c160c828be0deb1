/*
 * List plugin for share-factor records (pa_sharefactor). When a new bill is opened, it passes the
 * analysis system and model from the list's control filters to the bill. It checks disable and
 * delete requests against enable status and references. After a Yes in the confirmation dialog, it
 * deletes the selected rows itself through DeleteServiceHelper. The filter hooks fill the analysis
 * system and model combo lists and limit F7 model choices to the chosen system. The page cache key
 * modelComboItem is cleared on every filter init and set again only for common filter columns.
 */
package kd.fi.pa.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.helper.PARuleHelper;

public class PAShareFactorListPlugin extends AbstractListPlugin {

    /**
     * Condition on enable equal to the enabled code; filterContainerInit reuses it for both the
     * system and model combo queries.
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        // Only a new bill gets defaults; editing or viewing an existing bill passes no custom
        // parameters.
        if (BillOperationStatus.ADDNEW == bsp.getBillStatus()) {
            IListView listView = (IListView) this.getView();
            ControlFilters controlFilters = listView.getControlFilters();
            if (controlFilters != null) {
                Long analysisSystem = null;
                // The id filter takes priority; the name filter is used only when no id is
                // selected. In both cases only the first selected value counts.
                List<Object> analysisSystemSelect = controlFilters.getFilter("analysis_system.id");
                if (analysisSystemSelect != null && !analysisSystemSelect.isEmpty()) {
                    // The filter value is read through toString, so an id kept as String or Long
                    // both parse, for example "1024" becomes 1024L.
                    analysisSystem = Long.parseLong(analysisSystemSelect.get(0).toString());
                    bsp.setCustomParam("analysis_system", analysisSystem);
                } else {
                    List<Object> anaSysNameList = controlFilters.getFilter("analysis_system.name");
                    if (anaSysNameList != null && !anaSysNameList.isEmpty()) {
                        // A name lookup may match several systems; the first row returned is used.
                        DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id",
                                new QFilter[]{new QFilter("name", "=", anaSysNameList.get(0).toString())});
                        if (anaSys != null && !anaSys.isEmpty()) {
                            analysisSystem = anaSys.get(0).getLong("id");
                            bsp.setCustomParam("analysis_system", analysisSystem);
                        }
                    }
                }
                List<Object> analysisModelSelect = controlFilters.getFilter("analysis_model.id");
                if (analysisModelSelect != null && !analysisModelSelect.isEmpty()) {
                    Long analysisModel = Long.parseLong(analysisModelSelect.get(0).toString());
                    // The selected model id is passed on only if a pa_analysismodel row has that
                    // id under the resolved system. Otherwise the bill gets no analysis_model
                    // parameter.
                    QFilter analysisSystemFilter = new QFilter("analysis_system", "=", analysisSystem);
                    QFilter analysisModelFilter = new QFilter("id", "=", analysisModel);
                    if (QueryServiceHelper.exists("pa_analysismodel", new QFilter[]{analysisSystemFilter, analysisModelFilter})) {
                        bsp.setCustomParam("analysis_model", analysisModel);
                    }
                } else {
                    List<Object> anaModelNameList = controlFilters.getFilter("analysis_model.name");
                    if (anaModelNameList != null && !anaModelNameList.isEmpty()) {
                        // Unlike the id branch, the name lookup does not check that the model
                        // belongs to the resolved system; it takes the first model with that name.
                        DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                                new QFilter[]{new QFilter("name", "=", anaModelNameList.get(0).toString())});
                        if (anaModel != null && !anaModel.isEmpty()) {
                            bsp.setCustomParam("analysis_model", anaModel.get(0).getLong("id"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        // Disable is matched case-insensitively, while delete below must match exactly.
        if ("disable".equalsIgnoreCase(operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Records are loaded by the selected primary keys so their enable status and number
            // can be checked before the operation runs.
            Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_sharefactor");
            for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
                DynamicObject shareFactor = entry.getValue();
                String enableStatus = shareFactor.getString("enable");
                // Only records that are still enabled are checked for references; already disabled
                // ones pass through unchanged.
                if (EnableStatusEnum.enable.getCodeString().equals(enableStatus)) {
                    Long id = (Long) shareFactor.get("id");
                    String number = (String) shareFactor.get("number");
                    // The loop does not stop at the first hit, so each referenced record shows its
                    // own notification, and the cancel flag stays set once any record is
                    // referenced.
                    if (BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id)) {
                        args.setCancel(true);
                        view.showTipNotification(
                                String.format(ResManager.loadKDString("编码[%s]被引用不允许禁用，请重新选择。",
                                        "PAShareFactorListPlugin_0", "fi-pa-formplugin"), number));
                    }
                }
            }


        } else if ("delete".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // The size is only a starting capacity; the set grows as more numbers are added, and
            // duplicate numbers collapse into one entry.
            Set<String> existEntryNumbers = new HashSet<>(1);
            Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "pa_sharefactor");
            for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
                DynamicObject shareFactor = entry.getValue();
                String enableStatus = shareFactor.getString("enable");
                // One enabled record is enough to stop the whole batch: no confirmation is shown
                // and no later record is checked.
                if (EnableStatusEnum.enable.getCodeString().equals(enableStatus)) {
                    view.showTipNotification(
                            ResManager.loadKDString("启用状态的数据不允许删除，请重新选择。", "PAShareFactorListPlugin_1", "fi-pa-formplugin"));
                    return;
                }

                Long id = (Long) shareFactor.get("id");
                String number = shareFactor.getString("number");
                // A reference found in any selected record likewise ends the checks before a
                // confirmation appears.
                if (BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id)) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("编码[%s]被引用不允许删除，请重新选择。",
                                    "PAShareFactorListPlugin_2", "fi-pa-formplugin"), number));
                    return;
                }

                // Records whose factor entry collection has rows are collected so that the
                // confirmation can name them.
                DynamicObjectCollection factorEntry = shareFactor.getDynamicObjectCollection("share_factor_entry");
                if (factorEntry != null && !factorEntry.isEmpty()) {
                    existEntryNumbers.add(number);
                }
            }

            // The two dialogs differ only in their message and callback id; confirmCallBack treats
            // both ids the same way.
            if (!existEntryNumbers.isEmpty()) {
                view.showConfirm(String.format(ResManager.loadKDString("编码[%s]分摊因子已维护因子值，是否继续删除？",
                        "PAShareFactorListPlugin_3", "fi-pa-formplugin"), String.join(",", existEntryNumbers)),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(
                                "confirmDeleteExistFactorEntry", this));
            } else {
                view.showConfirm(ResManager.loadKDString("数据删除后无法恢复，是否继续删除？",
                        "PAShareFactorListPlugin_4", "fi-pa-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("confirmDeleteFactor", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // Any answer other than Yes leaves the data untouched.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmDeleteExistFactorEntry".equals(key) || "confirmDeleteFactor".equals(key)) {
                // The selection is read again here instead of reusing the rows checked in
                // beforeDoOperation.
                Set<Long> selectRowIds = getSelectRowIds();
                if (selectRowIds == null || selectRowIds.isEmpty()) {
                    return;
                }
                QFilter deleteIdFilter = new QFilter("id", "in", selectRowIds);
                // Deletes by an id IN filter; the returned count is reported in the success
                // message, for example "成功删除3条数据。" for three rows.
                int successDelete = DeleteServiceHelper.delete("pa_sharefactor", new QFilter[]{deleteIdFilter});
                IFormView view = getView();
                view.showSuccessNotification(String.format(
                        ResManager.loadKDString("成功删除%d条数据。", "PAShareFactorListPlugin_5", "fi-pa-formplugin"),
                        successDelete));
                // Refreshing reloads the list so the deleted rows disappear from the grid.
                view.invokeOperation("refresh");
            }
        }
    }

    /**
     * Returns null, not an empty set, when nothing is selected, so callers must check for null.
     * Each key is parsed from its toString form; a non-numeric key would throw
     * NumberFormatException.
     */
    private Set<Long> getSelectRowIds() {
        Set<Long> selectIds = null;
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            selectIds = new HashSet<>(primaryKeyValues.length);
            for (Object primaryKeyValue : primaryKeyValues) {
                selectIds.add(Long.parseLong(primaryKeyValue.toString()));
            }
        }
        return selectIds;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Passes the first value under the FieldName key of the current common filter, or an empty
        // string when there is no common filter.
        PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(),currentCommonFilter==null ? "" : currentCommonFilter.get("FieldName").get(0).toString());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        IListView listView = (IListView) getView();
        IPageCache pageCache = this.getPageCache();
        // Clears the cached default model so that a value from an earlier init cannot persist when
        // no common column sets it again.
        pageCache.put("modelComboItem", null);
        ControlFilters controlFilters = listView.getControlFilters();
        FilterColumn analysisSystemFilterColumn = args.getFilterColumn("analysis_system.name");
        FilterColumn analysisModelFilterColumn = args.getFilterColumn("analysis_model.name");

        // With no control filters, the first enabled system becomes the default, and the model
        // list is built for that system.
        if(null == controlFilters){
            List<ComboItem> analysisSystemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            // If no system is enabled, both columns keep their designer settings and no default is
            // set.
            if (!analysisSystemComboItem.isEmpty()) {
                String defaultAnalysisSystem = analysisSystemComboItem.get(0).getValue();
                analysisSystemFilterColumn.setDefaultValue(defaultAnalysisSystem);
                if(analysisSystemFilterColumn instanceof SchemeFilterColumn){
                    ((SchemeFilterColumn)analysisSystemFilterColumn).setComboItems(analysisSystemComboItem);
                }else if(analysisSystemFilterColumn instanceof CommonFilterColumn){
                    ((CommonFilterColumn)analysisSystemFilterColumn).setComboItems(analysisSystemComboItem);
                }
                // The combo value must be a numeric id string, because it is turned into a Long
                // for the model filter.
                QFilter analysisSystemFilter = (new QFilter("analysis_system", "=", Long.valueOf(defaultAnalysisSystem))).and(enableFilter);
                // Models must belong to the default system, be enabled, and pass the analysis
                // period and model date-time filters from PARuleHelper.
                List<ComboItem> analysisModelComboItems = PARuleHelper.getComboItems("pa_analysismodel", analysisSystemFilter.and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel()));
                String defaultModelValue =  !analysisModelComboItems.isEmpty() ? analysisModelComboItems.get(0).getValue() : null;
                if(analysisModelFilterColumn instanceof SchemeFilterColumn){
                    ((SchemeFilterColumn)analysisModelFilterColumn).setComboItems(analysisModelComboItems);
                }else if (analysisModelFilterColumn instanceof CommonFilterColumn) {
                    ((CommonFilterColumn)analysisModelFilterColumn).setComboItems(analysisModelComboItems);
                    // Only a common filter column stores its default model in the page cache;
                    // scheme columns leave the key null.
                    pageCache.put("modelComboItem", defaultModelValue);
                }
                // When the system has no matching models, the default is null, so the model column
                // starts empty.
                analysisModelFilterColumn.setDefaultValue(defaultModelValue);
            }
        } else {
            // With control filters, the system comes from the id filter only; the system column's
            // items and default are left untouched.
            List<Object> result = controlFilters.getFilter("analysis_system.id");
            if (result != null && !result.isEmpty()) {
                String analysisSystemStr= (String)result.get(0);
                QFilter analysisSystemFilter = (new QFilter("analysis_system", "=", Long.valueOf(analysisSystemStr))).and(enableFilter);
                List<ComboItem> comboItems = PARuleHelper.getComboItems("pa_analysismodel", analysisSystemFilter.and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel()));
                String currentModelValue = CollectionUtils.isEmpty(comboItems) ? null : comboItems.get(0).getValue();
                if(analysisModelFilterColumn instanceof SchemeFilterColumn){
                    ((SchemeFilterColumn)analysisModelFilterColumn).setComboItems(comboItems);
                }else if (analysisModelFilterColumn instanceof  CommonFilterColumn) {
                    ((CommonFilterColumn)analysisModelFilterColumn).setComboItems(comboItems);
                    pageCache.put("modelComboItem", currentModelValue);
                }
                analysisModelFilterColumn.setDefaultValue(currentModelValue);
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
        // Without control filters no system is chosen, as with empty filters.
        if (controlFilters == null) {
            // An empty ControlFilters returns no values, so the cases below take their "no system
            // chosen" paths.
            controlFilters = new ControlFilters();
        }
        // Filters added to this list narrow the records that the F7 selector offers.
        List<QFilter> qFilters = args.getQfilters();
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
        switch (fieldName) {
            // For model id selection, the list is restricted only when a system id is filtered;
            // otherwise all models are offered.
            case "analysis_model.id":
                List<Object> anaSysList = controlFilters.getFilter("analysis_system.id");
                if (anaSysList != null && !anaSysList.isEmpty()) {
                    qFilters.add((new QFilter("analysis_system", "=", Long.parseLong(anaSysList.get(0).toString()))).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                }
                break;
            case "analysis_model.name":
                List<Object> anaSysNameList = controlFilters.getFilter("analysis_system.name");
                // A missing or empty system name blocks the model F7 with a prompt instead of
                // listing every model.
                if (anaSysNameList != null && !anaSysNameList.isEmpty() && !StringUtils.isEmpty(anaSysNameList.get(0).toString())) {
                    // One name may match several enabled systems; anaSysIdSet collects all of their
                    // ids, so models of any of them are offered.
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", (new QFilter("name", "=", anaSysNameList.get(0))).and(enableFilter).toArray());
                    // If no enabled system has that name, the set stays empty and the IN filter is
                    // built from no ids.
                    Set<Object> anaSysIdSet = new HashSet<>(anaSystem.size());
                    anaSystem.forEach(dyo -> anaSysIdSet.add(dyo.get("id")));
                    qFilters.add((new QFilter("analysis_system", "in", anaSysIdSet)).and(enableFilter));
                    qFilters.add(PARuleHelper.getAnalysisPeriodFilter());
                    qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorListPlugin_6", "fi-pa-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }
}
