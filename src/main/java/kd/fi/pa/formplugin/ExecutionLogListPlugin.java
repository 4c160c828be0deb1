/*
 * Configures the filter panel of an execution-log list so that analysis system, analysis model and
 * start period behave as cascading choices. When the panel initialises, the period entity
 * configured on the chosen model decides the period filter's options, or whether that column is
 * removed. The first selected values come either from parameters passed in when the list is shown
 * or from the list's control filters. When an F7 lookup opens, the current upstream selection
 * narrows the lookup or cancels it. Before rows are packaged, start periods that point to a base
 * entity other than bd_period are loaded by hand.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PARuleHelper;

import org.apache.commons.lang3.StringUtils;

public class ExecutionLogListPlugin extends AbstractListPlugin {
    /**
     * Shared by several queries to keep only records whose enable field equals the enabled status
     * code.
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());

    /**
     * Delegates default-selection handling to PARuleHelper, passing the page cache and the first
     * value under the "FieldName" key of the current common filter, or an empty string when there
     * is no common filter.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(), currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        IListView listView = (IListView)this.getView();
        IPageCache pageCache = this.getPageCache();
        // Clears any model value cached by an earlier initialisation before this pass may store a
        // new one.
        pageCache.put("modelComboItem", null);
        ControlFilters controlFilters = listView.getControlFilters();
        FormShowParameter fsp = listView.getFormShowParameter();
        FilterColumn analysisSystemFilterColumn = args.getFilterColumn("analysis_system.name");
        FilterColumn analysisModelFilterColumn = args.getFilterColumn("analysis_model.name");
        FilterColumn periodFilterColumn = args.getFilterColumn("startperiod.name");
        // With no control filters, the defaults come from the custom parameters of the show
        // parameter. Otherwise they come from the selections already held in the control filters.
        if (controlFilters == null) {
            List<ComboItem> analysisSystemComboItem = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter);
            if (!analysisSystemComboItem.isEmpty()) {
                this.setComboItems(analysisSystemFilterColumn, analysisSystemComboItem);
            }

            // Model and period start empty. They are filled below only when the show parameters
            // supply an analysis system and an analysis model.
            this.setComboItems(analysisModelFilterColumn, Collections.emptyList());
            analysisModelFilterColumn.setDefaultValue(null);
            this.setComboItems(periodFilterColumn, Collections.emptyList());
            periodFilterColumn.setDefaultValue(null);
            Object orgParam = fsp.getCustomParam("org_field");
            Object analysisSystem = fsp.getCustomParam("analysis_system");
            Object analysisModel = fsp.getCustomParam("analysis_model");
            Object period = fsp.getCustomParam("startperiod");
            FilterColumn orgFilterColumn = args.getFilterColumn("org_field.name");
            // The org default is set from its parameter on its own, whatever the other parameters
            // hold.
            orgFilterColumn.setDefaultValue(orgParam != null ? String.valueOf(orgParam) : null);
            if (analysisSystem != null) {
                String analysisSystemIdStr = analysisSystem.toString();
                analysisSystemFilterColumn.setDefaultValue(analysisSystemIdStr);
                if (analysisModel != null) {
                    // The system parameter must be a numeric id string, otherwise Long.parseLong
                    // throws NumberFormatException.
                    QFilter analysisSystemFilter = new QFilter("analysis_system", "=", Long.parseLong(analysisSystemIdStr));
                    List<ComboItem> analysisModelComboItems = this.getModelComboItems("pa_analysismodel", analysisSystemFilter);
                    this.setComboItems(analysisModelFilterColumn, analysisModelComboItems);
                    String analysisModelStr = analysisModel.toString();
                    analysisModelFilterColumn.setDefaultValue(analysisModelStr);
                    // The model value is cached only when the column is a common filter column,
                    // not a scheme column.
                    if (analysisModelFilterColumn instanceof CommonFilterColumn) {
                        pageCache.put("modelComboItem", analysisModelStr);
                    }

                    // Periods are resolved only when the system has at least one model. The model
                    // id itself is taken from the parameter and is not checked against the combo
                    // items.
                    if (!analysisModelComboItems.isEmpty()) {
                        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(analysisModelStr), "pa_analysismodel");
                        String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                        // A model with no period base entity has no period to filter on. The
                        // period column is dropped from both column lists, and the method returns
                        // before the period combo is filled.
                        if (StringUtils.isBlank(periodEntity)) {
                            this.removeFilterColumns(args, "startperiod.name");
                            return;
                        }

                        QFilter periodQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                        List<ComboItem> periodComboItems = this.getModelComboItems(periodEntity, periodQFilter);
                        this.setComboItems(periodFilterColumn, periodComboItems);
                        if (period != null) {
                            periodFilterColumn.setDefaultValue(period.toString());
                        }
                    }
                }
            }
        } else {
            // Only the first selected system id is used. It is stored as a String and cast before
            // parsing.
            List<Object> analysisSystemList = controlFilters.getFilter("analysis_system.id");
            if (analysisSystemList != null && !analysisSystemList.isEmpty()) {
                QFilter analysisSystemFilter = new QFilter("analysis_system", "=", Long.parseLong((String)analysisSystemList.get(0)));
                // Unlike the parameter path, this model query also applies PARuleHelper's analysis
                // period filter.
                List<ComboItem> analysisModelComboItems = this.getModelComboItems("pa_analysismodel", analysisSystemFilter.and(PARuleHelper.getAnalysisPeriodFilter()));
                this.setComboItems(analysisModelFilterColumn, analysisModelComboItems);
                // The first model by id becomes the default. For example, ids 12 and 30 give "12",
                // and an empty list gives null.
                String currentModelValue = CollectionUtils.isEmpty(analysisModelComboItems) ? null : analysisModelComboItems.get(0).getValue();
                analysisModelFilterColumn.setDefaultValue(currentModelValue);
                if (analysisModelFilterColumn instanceof CommonFilterColumn) {
                    pageCache.put("modelComboItem", currentModelValue);
                }
            } else {
                this.setComboItems(analysisModelFilterColumn, Collections.emptyList());
                analysisModelFilterColumn.setDefaultValue(null);
                this.setComboItems(periodFilterColumn, Collections.emptyList());
                periodFilterColumn.setDefaultValue(null);
            }

            // Periods follow the model held in the control filters, not the default picked just
            // above.
            List<Object> analysisModelList = controlFilters.getFilter("analysis_model.id");
            if (analysisModelList != null && !analysisModelList.isEmpty()) {
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong((String)analysisModelList.get(0)), "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                if (StringUtils.isBlank(periodEntity)) {
                    this.removeFilterColumns(args, "startperiod.name");
                    return;
                }

                QFilter periodQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                List<ComboItem> periodComboItems = this.getModelComboItems(periodEntity, periodQFilter);
                this.setComboItems(periodFilterColumn, periodComboItems);
            } else {
                this.setComboItems(periodFilterColumn, Collections.emptyList());
                periodFilterColumn.setDefaultValue(null);
            }
        }

    }

    /**
     * Only scheme and common filter columns accept combo items. Any other column type is left
     * unchanged.
     */
    private void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
        if (filterColumn instanceof SchemeFilterColumn) {
            ((SchemeFilterColumn)filterColumn).setComboItems(comboItemList);
        } else if (filterColumn instanceof CommonFilterColumn) {
            ((CommonFilterColumn)filterColumn).setComboItems(comboItemList);
        }

    }

    /**
     * Removes the field from both common and scheme column lists, so it disappears whichever way
     * the filter is shown. It removes by field name, so every column with that name goes.
     */
    private void removeFilterColumns(FilterContainerInitArgs args, String fieldName) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.removeIf((p) -> {
            return fieldName.equals(p.getFieldName());
        });
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        schemeFilterColumns.removeIf((p) -> {
            return fieldName.equals(p.getFieldName());
        });
    }

    /**
     * Queries id and name ordered by id and maps each row to a visible combo item. For example,
     * rows (101, "A") and (205, "B") give items with value "101" and caption "A", then "205" and
     * "B". No rows, or a null result, gives an empty list.
     */
    private List<ComboItem> getModelComboItems(String entityName, QFilter filter) {
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityName, "id,name", filter.toArray(), "id");
        if (dataCol != null && !dataCol.isEmpty()) {
            List<ComboItem> comboItems = new ArrayList<>(dataCol.size());
            Iterator<DynamicObject> dataIterator = dataCol.iterator();

            while(dataIterator.hasNext()) {
                DynamicObject obj = dataIterator.next();
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(obj.getString("name")));
                item.setValue(String.valueOf(obj.getLong("id")));
                item.setItemVisible(true);
                comboItems.add(item);
            }

            return comboItems;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();
        QFilter f7Filter;
        DynamicObject analysisModelIdObj;
        List<Object> upstreamSelection;
        DynamicObject analysisModelObj;
        String analysisModelStr;
        switch(fieldName) {
            case "analysis_model.id":
                upstreamSelection = controlFilters.getFilter("analysis_system.id");
                if (upstreamSelection != null && !upstreamSelection.isEmpty()) {
                    // The upstream id is parsed from its string form. The lookup is limited to
                    // enabled models of that system that pass the analysis period filter.
                    f7Filter = new QFilter("analysis_system", "=", Long.parseLong(upstreamSelection.get(0).toString()));
                    qFilters.add(f7Filter.and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "ExecutionLogListPlugin_0", "fi-pa-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "analysis_model.name":
                upstreamSelection = controlFilters.getFilter("analysis_system.name");
                if (upstreamSelection != null && !upstreamSelection.isEmpty()) {
                    // System names are matched among enabled systems and all matching ids are
                    // collected, so more than one system with the same name widens the model
                    // lookup to each of them.
                    DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", (new QFilter("name", "=", upstreamSelection.get(0))).and(enableFilter).toArray());
                    Set<Object> anaSysIdSet = new HashSet<>(anaSystem.size());
                    anaSystem.forEach((dyo) -> {
                        anaSysIdSet.add(dyo.get("id"));
                    });
                    // If no enabled system matches the name, the set is empty and the "in"
                    // condition is built over an empty set.
                    qFilters.add((new QFilter("analysis_system", "in", anaSysIdSet)).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "ExecutionLogListPlugin_0", "fi-pa-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "startperiod.id":
                upstreamSelection = controlFilters.getFilter("analysis_model.id");
                if (upstreamSelection != null && !upstreamSelection.isEmpty()) {
                    analysisModelStr = upstreamSelection.get(0).toString();
                    analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(analysisModelStr), "pa_analysismodel");
                    // Points the lookup at the model's period base entity rather than the field's
                    // declared entity, and adds that entity's base filter.
                    args.setRefEntityId(FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                    qFilters.add(FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "ExecutionLogListPlugin_1", "fi-pa-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "startperiod.name":
                upstreamSelection = controlFilters.getFilter("analysis_model.name");
                if (upstreamSelection != null && !upstreamSelection.isEmpty()) {
                    String analysisModelName = upstreamSelection.get(0).toString();
                    if (analysisModelName != null && !analysisModelName.isEmpty()) {
                        // Resolves the model by name to its id first, then loads the full model
                        // from cache to read its period settings.
                        analysisModelIdObj = QueryServiceHelper.queryOne("pa_analysismodel", "id", (new QFilter("name", "=", analysisModelName)).toArray());
                        analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelIdObj.getLong("id"), "pa_analysismodel");
                        args.setRefEntityId(FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                        qFilters.add(FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode()));
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "ExecutionLogListPlugin_1", "fi-pa-formplugin"));
                    args.setCancel(true);
                }
            default:
        }
    }

    /**
     * Loads a single record by primary key through the business data cache.
     */
    private DynamicObject getDynamicObj(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    /**
     * Fills the start period object for rows whose period comes from a base entity other than
     * bd_period. It makes two passes over the page: one collects each row's period dimension id,
     * and the other loads that dimension's base entity and the period record.
     */
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        if (pageData != null && !pageData.isEmpty()) {
            // Holds one entry per row in page order, so the second pass can match rows to
            // dimensions by index.
            List<Object> dimIdList = new ArrayList<>(pageData.size());
            Iterator<DynamicObject> pageIterator = pageData.iterator();

            while(true) {
                DynamicObject data;
                DynamicObjectCollection dimCol;
                // collect the period dimension id of each row's analysis model
                while(pageIterator.hasNext()) {
                    data = pageIterator.next();
                    // Each row must carry a loaded analysis model with a dimension_entry
                    // collection.
                    dimCol = data.getDynamicObject("analysis_model").getDynamicObjectCollection("dimension_entry");
                    Iterator<DynamicObject> dimIterator = dimCol.iterator();
                    Object periodDimId = null;

                    while(dimIterator.hasNext()) {
                        DynamicObject dyo = dimIterator.next();
                        if (DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))) {
                            // Only the first period-necessity entry of a row's model is taken.
                            // A model without one adds null, so each row keeps exactly one entry
                            // for the positional lookup below.
                            periodDimId = dyo.getLong("dimension_id");
                            break;
                        }
                    }
                    dimIdList.add(periodDimId);
                }

                // Duplicate ids are merged before the batch load. For example, rows with dimension
                // ids 7, 7 and 9 load only dimensions 7 and 9, and the map then serves all three
                // rows.
                Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache((new HashSet<>(dimIdList)).toArray(), "pa_dimension");
                int index = 0;
                // The property check runs once on the first row, and the result is applied to
                // every row of the page.
                boolean propExist = pageData.get(0).getDynamicObjectType().getProperties().get("startperiod") != null;
                Iterator<DynamicObject> dataIterator = pageData.iterator();

                while(true) {
                    String baseEntityId;
                    Object periodId;
                    // Rows whose period dimension is based on bd_period, or that have no period
                    // base entity, are skipped. Only other base entities reach the manual load.
                    do {
                        // The method ends here once every row has been visited, which also ends
                        // the outer loop.
                        if (!dataIterator.hasNext()) {
                            return;
                        }

                        data = dataIterator.next();
                        // index advances together with dataIterator, so the dimension id read here
                        // belongs to the current row.
                        baseEntityId = FormPluginUtil.getBaseEntityIdByDimension(dimMap.get(dimIdList.get(index++)));
                    } while(baseEntityId == null || "bd_period".equals(baseEntityId));

                    // periods from a custom base entity are loaded manually
                    if (propExist && data.get("startperiod") == null && (periodId = data.get("startperiod_id")) != null) {
                        // The raw startperiod_id is used as the primary key in the row's own base
                        // entity, and only rows whose startperiod is still empty are filled.
                        data.set("startperiod", this.getDynamicObj(periodId, baseEntityId));
                    }
                }
            }
        }
    }
}
