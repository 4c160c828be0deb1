/*
 * Shared helpers for the allocation and derivation rule forms and lists. They cover query filters
 * that narrow the dimension and model pickers, combo items, and a list-filter hook that keeps a
 * default model selected across searches. The picker methods (text input, enum values, list F7)
 * only open modal forms; results arrive later in the caller's close callback under the given id,
 * where processDimensionInfoCloseBack writes enum picks into the current entry row. State between
 * calls lives only in the page cache, under sendEntryEmpty and modelComboItem.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 业务规则（分摊、派生）表单和列表的公共处理
 */
public class PARuleHelper {

    /** 页面缓存：保存校验时发送方当前行的维度、条件、维度值是否都为空（"true"/"false"），供嵌入本页的业务规则读取 */
    public static final String CACHE_SEND_ENTRY_EMPTY = "sendEntryEmpty";
    /** 文本输入框 */
    private static final String FORM_INPUT = "pa_sharerangeinput";
    /** 枚举维度的取值界面 */
    private static final String FORM_DIMENSION_INFO = "pa_dimensioninfo";

    /**
     * Entity number of the analysis system, used to find the system reference field in list
     * filters.
     */
    private static final String ENTITY_ANALYSIS_SYSTEM = "pa_anasystemsetting";
    /** 页面缓存：列表过滤的默认模型id */
    private static final String CACHE_MODEL_COMBO_ITEM = "modelComboItem";

    private PARuleHelper() {
    }

    /**
     * 维度F7过滤：排除日期类型的维度
     * @return 过滤条件
     */
    public static QFilter getDateTimeFilterInDimension() {
        return new QFilter("dimensiontype", "!=", DimensionTypeEnum.DATE.getCodeString());
    }

    /**
     * 维度F7过滤：排除枚举类型的维度
     * @return 过滤条件
     */
    public static QFilter getEnumFilterInDimension() {
        return new QFilter("dimensiontype", "!=", DimensionTypeEnum.DENUMS.getCodeString());
    }

    /**
     * 分析模型过滤：可用于分析的模型，即设置了期间必要性维度的模型（规则按组织、期间执行），每次返回新实例
     * @return 过滤条件
     */
    public static QFilter getAnalysisPeriodFilter() {
        // Matches a model when any dimension entry has the period necessity code.
        return new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode());
    }

    /**
     * 分析模型过滤：排除期间必要性维度为日期类型的模型（这类模型没有期间），每次返回新实例
     * @return 过滤条件
     */
    public static QFilter getDateTimeFilterInModel() {
        // Collects ids of models whose period dimension is of DATE type, then excludes them with a
        // plain id filter that can be combined with others.
        QFilter dateDim = new QFilter("dimension_entry.necessity_dim", "=", DimensionNecessityEnum.PERIOD.getCode())
                .and(new QFilter("dimension_entry.dimension.dimensiontype", "=", DimensionTypeEnum.DATE.getCodeString()));
        Set<Long> ids = new HashSet<>();
        // 查询分录字段时按分录行过滤，两个条件落在同一维度行上
        for (DynamicObject row : QueryServiceHelper.query(PAAnalysisModelHelper.ENTITY_ANALYSIS_MODEL, "id,dimension_entry.necessity_dim", dateDim.toArray())) {
            ids.add(row.getLong("id"));
        }
        // Ids are resolved now, so the filter reflects the models present at call time.
        return new QFilter("id", "not in", ids);
    }

    /**
     * 按编码排序的 id、名称下拉项，值为id
     * @param entityNumber 实体编号
     * @param filter 过滤条件，不会被修改
     * @return 下拉项，不为null
     */
    public static List<ComboItem> getComboItems(String entityNumber, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        // Sorted by number; the value is the id as a string, e.g. id 42 gives "42", and the
        // caption is the name.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id,name", new QFilter[] {filter}, "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(row.getString("name")));
            item.setValue(String.valueOf(row.getLong("id")));
            items.add(item);
        }
        return items;
    }

    /**
     * 列表过滤查询时保持默认选中的分析模型。模型字段是列表实体中引用分析模型的字段，常用过滤中的键为“字段.id”：
     * 当前查询的是模型字段时，所选模型记入页面缓存 modelComboItem；是分析体系字段时，去掉原体系下选的模型；
     * 之后常用过滤中没有模型而缓存中有默认模型时，按默认模型过滤
     * @param args 过滤查询参数
     * @param pageCache 页面缓存
     * @param fieldName 当前常用过滤字段，没有时为空串
     */
    public static void processFilterItemSelectedByDefault(FilterContainerSearchClickArgs args, IPageCache pageCache,
            String fieldName) {
        Map<String, List<Object>> commonFilter = args.getCurrentCommonFilter();
        IFormView view = (IFormView) args.getSource();
        // Finds the list entity's reference to pa_analysismodel; without one, or without a common
        // filter, nothing changes.
        String modelField = getRefField(view, PAAnalysisModelHelper.ENTITY_ANALYSIS_MODEL);
        if (commonFilter == null || modelField == null) {
            return;
        }
        List<Object> fields = commonFilter.get("FieldName");
        List<Object> values = commonFilter.get("Value");
        // index is the position of the model key in the parallel FieldName and Value lists; both
        // lists are edited in step so positions stay aligned.
        int index = fields.indexOf(modelField + ".id");
        // A search on the model field only records the chosen model, e.g. Value "1001" is cached
        // as "1001", and leaves the filter as it is.
        if (fieldName.startsWith(modelField + ".")) {
            if (index >= 0) {
                pageCache.put(CACHE_MODEL_COMBO_ITEM, String.valueOf(values.get(index)));
            }
            return;
        }
        String systemField = getRefField(view, ENTITY_ANALYSIS_SYSTEM);
        // A search on the analysis system drops the model entry, and index -1 then lets the cached
        // default be appended again below.
        if (index >= 0 && systemField != null && fieldName.startsWith(systemField + ".")) {
            fields.remove(index);
            values.remove(index);
            index = -1;
        }
        String defaultModel = pageCache.get(CACHE_MODEL_COMBO_ITEM);
        // Appends the cached default when no model is in the filter, so a cleared model filter is
        // restored to the last chosen one.
        if (index < 0 && StringUtils.isNotBlank(defaultModel)) {
            fields.add(modelField + ".id");
            values.add(defaultModel);
        }
    }

    private static String getRefField(IFormView view, String entityNumber) {
        // Returns the first basedata property referencing the entity; null if none.
        for (DynamicProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp && entityNumber.equals(((BasedataProp) property).getBaseEntityId())) {
                return property.getName();
            }
        }
        return null;
    }

    /**
     * 保存校验前记录发送方表头是否为空：记入页面缓存 sendEntryEmpty
     * @param plugin 插件
     * @param sendEntryEmpty 发送方维度、条件、维度值都为空时为true
     */
    public static void processCache(AbstractFormPlugin plugin, boolean sendEntryEmpty) {
        // Stored as "true" or "false" since the page cache holds strings; readers must parse it.
        plugin.getPageCache().put(CACHE_SEND_ENTRY_EMPTY, String.valueOf(sendEntryEmpty));
    }

    /**
     * 打开文本输入框 pa_sharerangeinput（模态，初始内容为参数 addValue），按行返回输入值，回调标识 otherCallBack
     * @param plugin 插件
     * @param caption 标题
     * @param content 初始内容，每行一个值
     */
    public static void openView(AbstractFormPlugin plugin, String caption, String content) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_INPUT);
        parameter.setCaption(caption);
        // The content travels as the custom parameter addValue; the result comes back to the
        // plugin's close callback with id otherCallBack.
        parameter.setCustomParam("addValue", content);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "otherCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开枚举维度的取值选择界面 pa_dimensioninfo（模态），关闭时返回所选的 编码→名称（Map），由 callBackId 回调
     * @param plugin 插件
     * @param selectedIds 已选值，逗号分隔，可为空
     * @param dimensionId 维度id
     * @param dimensionName 维度名称
     * @param callBackId 回调标识
     * @param multiSelect 是否多选
     */
    public static void openDimensionInfoView(AbstractFormPlugin plugin, String selectedIds, long dimensionId,
            String dimensionName, String callBackId, boolean multiSelect) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_DIMENSION_INFO);
        parameter.setCaption(dimensionName);
        // dimensionId, selectedIds and multiSelect reach the picker as custom parameters; the
        // caption shows the dimension name.
        parameter.setCustomParam("dimensionId", dimensionId);
        parameter.setCustomParam("selectedIds", selectedIds);
        parameter.setCustomParam("multiSelect", multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 枚举取值回写到分录当前行：值、显示值、文本及文本 _tag
     * @param plugin 插件
     * @param returnData 枚举取值界面返回的 编码→名称（Map，按选择顺序），为null时不处理
     * @param entryKey 分录
     * @param idField 值字段
     * @param valueField 显示值字段
     * @param textField 文本字段
     */
    public static void processDimensionInfoCloseBack(AbstractFormPlugin plugin, Object returnData, String entryKey,
            String idField, String valueField, String textField) {
        // Anything other than a Map, including null, leaves the row unchanged.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        ((Map<?, ?>) returnData).forEach((k, v) -> values.put(String.valueOf(k), String.valueOf(v)));
        IDataModel model = plugin.getModel();
        int row = model.getEntryCurrentRowIndex(entryKey);
        // Example: {"01":"A","02":"B"} writes "01,02" to idField and "A,B" to valueField.
        String names = String.join(",", values.values());
        model.setValue(idField, String.join(",", values.keySet()), row);
        // Display names are cut to 1024 characters and the JSON text to 255 for the text field,
        // while the _tag field keeps the full JSON.
        model.setValue(valueField, names.length() > 1024 ? names.substring(0, 1024) : names, row);
        if (textField != null) {
            String text = SerializationUtils.toJsonString(values);
            model.setValue(textField, text.length() > 255 ? text.substring(0, 255) : text, row);
            model.setValue(textField + "_tag", text, row);
        }
    }

    /**
     * 枚举取值回写到分录当前行：值、显示值
     */
    public static void processDimensionInfoCloseBack(AbstractFormPlugin plugin, Object returnData, String entryKey,
            String idField, String valueField) {
        processDimensionInfoCloseBack(plugin, returnData, entryKey, idField, valueField, null);
    }

    /**
     * 按维度打开单选的取值界面：基础资料、辅助资料或枚举
     * @param plugin 插件
     * @param basedataEntity 基础资料实体
     * @param assistantGroup 辅助资料分组
     * @param dimension 维度
     * @param entryKey 分录
     * @param callBackId 回调标识，也是分录中原始值字段（枚举维度时为已选值，结果以 receiverdimensioninfo 返回）
     */
    public static void processInteractiveDisplay(AbstractFormPlugin plugin, Object basedataEntity, Object assistantGroup,
            Object dimension, String entryKey, String callBackId) {
        DynamicObject dim = (DynamicObject) dimension;
        // Enum dimensions skip the list F7 and open the enum picker single-select, seeded with the
        // current row's value of the callBackId field.
        if (dim != null && DimensionTypeEnum.DENUMS == DimensionTypeEnum.getEnum(dim.getString("dimensiontype"))) {
            IDataModel model = plugin.getModel();
            Object selected = model.getValue(callBackId, model.getEntryCurrentRowIndex(entryKey));
            openDimensionInfoView(plugin, selected == null ? "" : selected.toString(), dim.getLong("id"),
                    dim.getString("name"), "receiverdimensioninfo", false);
            return;
        }
        // Other dimensions use the general overload with no extra filter, single selection and no
        // preselected rows.
        processInteractiveDisplay(plugin, basedataEntity, assistantGroup, dim, entryKey, callBackId, null, false, null);
    }

    /**
     * 按维度打开取值界面，可加过滤、多选和已选值：有基础资料时为其列表，否则为辅助资料分组的列表，都没有时提示
     */
    public static void processInteractiveDisplay(AbstractFormPlugin plugin, Object basedataEntity, Object assistantGroup,
            DynamicObject dimension, String entryKey, String callBackId, QFilter filter, boolean multiSelect,
            Object[] selectedPks) {
        // A base data entity takes precedence over an assistant data group.
        if (!StringUtils.isBlank(basedataEntity)) {
            showF7ListView(plugin, "bos_listf7", basedataEntity.toString(), callBackId, callBackId, null, filter,
                    multiSelect, selectedPks);
        } else if (!StringUtils.isBlank(assistantGroup)) {
            QFilter groupFilter = new QFilter("group.number", "=", assistantGroup.toString());
            // The assistant data list is restricted to the group by number, combined with the
            // caller's filter when one is given.
            showF7ListView(plugin, "bos_listf7", "bos_assistantdata_detail", callBackId, callBackId, null,
                    filter == null ? groupFilter : groupFilter.and(filter), multiSelect, selectedPks);
        } else {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择有基础资料或辅助资料的维度。",
                    "PARuleHelper_10", "fi-pa-formplugin"));
        }
    }

    /**
     * 打开列表F7，返回所选行
     * @param plugin 插件
     * @param formId 列表表单
     * @param entityNumber 实体
     * @param callBackId 回调标识
     * @param key 控件标识
     * @param caption 标题，可为null
     * @param filter 过滤条件
     * @param multiSelect 是否多选
     * @param selectedPks 已选主键，可为null
     */
    public static void showF7ListView(AbstractFormPlugin plugin, String formId, String entityNumber, String callBackId,
            String key, String caption, QFilter filter, boolean multiSelect, Object[] selectedPks) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entityNumber);
        // Lookup mode opens the list as a selector whose choice returns to the callback.
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setSelectedRows(selectedPks);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }
}
