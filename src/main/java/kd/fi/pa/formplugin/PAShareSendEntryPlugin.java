/*
 * Drives the send-dimension grid "sendentryentity", where each row holds a dimension, a condition
 * in "combofield" and a set of dimension values. Clicking the value field loads the row's
 * dimension and, by its type, opens one of four pickers: a multi-select list of base data, a list
 * of assistant data, a free-text editor or an enum picker. closedCallBack writes the choice back
 * into "dimensionvalue", "dimensiontext" and "dimensiontext_tag" of the current row.
 * Property-change handlers clear the dependent fields when the dimension or condition changes and
 * record the dimension type and the source entity. The F7 listener hides dimensions already chosen
 * on other rows.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * Form plugin that is also its own F7 listener, so registerListener must run before beforeF7Select
 * can fire for the dimension field.
 */
public class PAShareSendEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加点击事件
        this.addClickListeners("dimensionvalue");
        BasedataEdit dimensionEdit = this.getView().getControl("senddimension");
        dimensionEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The filter list is changed in place, so any filter added here narrows the list the F7
        // shows.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if ("senddimension".equals(name)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sendentryentity");
            // With no rows there is nothing to exclude, and the list opens without this filter.
            if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
                return;
            }
            List<Object> dims = new ArrayList<>();
            // Collects the dimension id of every row, skipping rows with no dimension. For
            // example, rows with dimensions 11 and 12 and one empty row give [11, 12], so both are
            // hidden. The row being edited is included, so its own current dimension is hidden as
            // well.
            for (DynamicObject dynamicObject : entryEntity) {
                Object dim = dynamicObject.get("senddimension");
                if (Objects.isNull(dim) || StringUtils.isBlank(dim.toString())) {
                    continue;
                }
                DynamicObject dimObj = (DynamicObject) dim;
                dims.add(dimObj.get("id"));
            }
            qFilters.add(new QFilter("id", "not in", dims));
        }

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // 维度值赋值
        if (StringUtils.equals(source.getKey(), "dimensionvalue")) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Works on the row that holds focus; the callbacks later write to the row that is
            // current at close time.
            int index = model.getEntryCurrentRowIndex("sendentryentity");
            DynamicObject entryEntity = model.getEntryEntity("sendentryentity", index);
            // Reads the id of the referenced dimension; 0 means the row has no dimension yet.
            long dimensionId = entryEntity.getLong("senddimension_id");
            if (dimensionId == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
                        "PAShareSendEntryPlugin_0", "fi-pa-formplugin"));
                return;
            }
            DynamicObject clickDimension = PADimensionHelper.loadDimension(dimensionId);
            // A dimension that can't be loaded gets the same hint as an empty one.
            if (Objects.isNull(clickDimension)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度。",
                        "PAShareSendEntryPlugin_0", "fi-pa-formplugin"));
                return;
            }
            String dimensionType = clickDimension.getString("dimensiontype");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            // Type codes unknown to the enum return without opening any picker.
            if (dimensionTypeEnum == null) {
                return;
            }
            switch (dimensionTypeEnum) {
                case DATABASE:
                    //维度类型：基础资料
                    DynamicObject dimensionsource = clickDimension.getDynamicObject("dimensionsource");
                    if (!Objects.isNull(dimensionsource)) {
                        Object pkValue = dimensionsource.getPkValue();
                        if (!Objects.isNull(pkValue)) {
                            Object[] selected = null;
                            // Builds the preselection. dimensiontext_tag holds the JSON map of
                            // primary key to name that callBackFormula stores, and its keys are
                            // the ids. Only when there is no tag does the comma-separated
                            // dimensionid field serve; for example "101,102" gives ["101", "102"].
                            Object ids = entryEntity.get("dimensionid");
                            HashMap map = JSON.parseObject(entryEntity.getString("dimensiontext_tag"), HashMap.class);
                            if (map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
                                selected = ids.toString().split(",");
                            } else if (map != null) {
                                selected = map.keySet().toArray();
                            }
                            // The source's primary key is an entity form id, used both as the
                            // list's bill form and to read that entity's fields in setFilter.
                            String pkStr = pkValue.toString();
                            QFilter filter = setFilter(pkStr);
                            // Either filter may be null; when both exist they are joined with and,
                            // and when both are null the list gets no filter.
                            QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(clickDimension);
                            if (!Objects.isNull(dimensionTypeQFilter)) {
                                if (Objects.isNull(filter)) {
                                    filter = dimensionTypeQFilter;
                                } else {
                                    filter = filter.and(dimensionTypeQFilter);
                                }
                            }
                            openListView(pkStr, selected, filter);
                        }
                    }
                    break;
                case ASSISTANTDATA:
                    //维度类型：辅助资料
                    DynamicObject assistantSource = clickDimension.getDynamicObject("assistantsource");
                    // The assistant source's number names the assistant-data group; openFuListView
                    // limits the list to that group.
                    Object number = assistantSource.get("number");
                    if (!Objects.isNull(number)) {
                        Object[] selected = null;
                        Object ids = entryEntity.get("dimensionid");
                        HashMap map = JSON.parseObject(entryEntity.getString("dimensiontext_tag"), HashMap.class);
                        if (map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
                            selected = ids.toString().split(",");
                        } else if (map != null) {
                            selected = map.keySet().toArray();
                        }
                        // Unlike setFilter, this always adds the enable and status "C" conditions
                        // without checking the entity's fields.
                        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()).and("status", "=", "C");
                        openFuListView(number.toString(), selected, filter);
                    }
                    break;
                case OTHER:
                    //其它
                    String dimensionValueTag = entryEntity.getString("dimensiontext_tag");
                    String dimensionName = entryEntity.getString("senddimension.name");
                    String dimensionValue = entryEntity.getString("dimensionvalue");
                    if (StringUtils.isNotBlank(dimensionValue)) {
                        if (StringUtils.isBlank(dimensionValueTag)) {
                            dimensionValueTag = dimensionValue.replace(",", "\n");
                        }
                    } else {
                        dimensionValueTag = "";
                    }

                    PARuleHelper.openView(this, dimensionName, dimensionValueTag);
                    break;
                case DENUMS:
                    //枚举
                    String text = entryEntity.getString("dimensiontext_tag");
                    if (StringUtils.isNotBlank(text)) {
                        Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
                        });
                        text = String.join(",", map.keySet());
                    }
                    // The key "senderdimensioninfo" passed here is the same one closedCallBack
                    // matches to write the picker's result.
                    PARuleHelper.openDimensionInfoView(this, text, clickDimension.getLong("id"),
                            clickDimension.getString("name"), "senderdimensioninfo", true);
                    break;
                // 其它类暂不处理
                default:
                    break;
            }
        }
    }

    /**
     * Builds an empty object of the entity only to read its property metadata. It adds the enable
     * filter only when the entity has an "enable" field and the status "C" filter only when it has
     * a "status" field. It returns null when the entity has neither, which click handles by using
     * the dimension-type filter alone.
     */
    private QFilter setFilter(String pkValue) {
        QFilter qFilter = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(pkValue);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.containsKey("enable")) {
            qFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString());
        }
        if (properties.containsKey("status")) {
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            if (qFilter == null) {
                qFilter = qFilterStatus;
            } else {
                qFilter = qFilter.and(qFilterStatus);
            }
        }
        return qFilter;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propName = event.getProperty().getName();
        ChangeData[] valueSet = event.getChangeSet();
        // Only the first change is read, and its row index selects the row to update.
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "dimensionvalue":
                // 单据体条件维度值
                dimensionValueChange(rowIndex, propValue);
                break;
            case "senddimension":
                // 单据体发送维度
                senddimensionChangeReset(rowIndex);
                break;
            case "combofield":
                // 单据体条件
                // 清除条件相关字段
                changeCondition(rowIndex, propValue.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Each picker returns a different kind of data. Both list views return a
        // ListSelectedRowCollection under "bosAssCallBack". The text editor's result under
        // "otherCallBack" is read as text, and the enum picker's result goes to the helper with
        // the field keys it fills.
        String actionId = event.getActionId();
        Object result = event.getReturnData();
        switch (actionId) {
            case "bosAssCallBack":
                callBackFormula(event, false);
                break;
            case "otherCallBack":
                callBackFormula(event, true);
                break;
            case "senderdimensioninfo":
                PARuleHelper.processDimensionInfoCloseBack(this, result, "sendentryentity",
                        "dimensionid", "dimensionvalue", "dimensiontext");
                break;
            default:
                break;
        }
    }

    /**
     * isStr chooses how the returned data is read: true for newline-separated text, false for rows
     * chosen in a list. Returns with no change when the picker was closed without data.
     */
    private void callBackFormula(ClosedCallBackEvent event, boolean isStr) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        // Writes to the row that is current when the picker closes, which is the clicked row as
        // long as focus has not moved.
        int row = this.getModel().getEntryCurrentRowIndex("sendentryentity");
        String dimensionValue;
        String content;
        if (isStr) {
            // Text results: newlines become commas for display, so "a\nb" shows as "a,b". The raw
            // text is kept as content, which click reads back when it rebuilds the editor.
            dimensionValue = returnData.toString().replace("\n", ",");
            content = returnData.toString();
        } else {
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            List<String> names = new ArrayList<>(data.size());
            // List results: the names are joined for display. The primary key to name map is
            // stored as JSON, and click turns its keys back into the preselection. Two rows with
            // the same key leave one map entry but two names.
            Map<Object, String> map = new HashMap<>(data.size());
            for (ListSelectedRow datum : data) {
                map.put(datum.getPrimaryKeyValue(), datum.getName());
                names.add(datum.getName());
            }
            dimensionValue = String.join(",", names);
            content = SerializationUtils.toJsonString(map);
        }
        // The display value is cut to 1024 characters and the text to 255, but the tag keeps the
        // full content, so the preselection survives truncation.
        this.getModel().setValue("dimensionvalue", dimensionValue.length() > 1024 ? dimensionValue.substring(0, 1024) : dimensionValue, row);
        this.getModel().setValue("dimensiontext", content.length() > 255 ? content.substring(0, 255) : content, row);
        this.getModel().setValue("dimensiontext_tag", content, row);
    }

    /**
     * Conditions A and B make the value field editable, while C, D and E lock it. Any other value
     * leaves the lock unchanged. Every case then clears the row's value fields, so a value picked
     * under the old condition never stays.
     */
    private void changeCondition(int rowIndex, String propValue) {
        switch (propValue) {
            case "A":
            case "B":
                // 维度值可写
                this.getView().setEnable(Boolean.TRUE, rowIndex, "dimensionvalue");
                getView().updateView("dimensionvalue", rowIndex);
                break;
            case "C":
            case "D":
            case "E":
                // 维度值不可写
                this.getView().setEnable(Boolean.FALSE, rowIndex, "dimensionvalue");
                getView().updateView("dimensionvalue", rowIndex);
                break;
            default:
                break;
        }
        conditionChangeReset(rowIndex);
    }

    /**
     * 单据体——维度值可改变
     *
     * @param rowIndex
     * @param propValue
     */
    private void dimensionValueChange(int rowIndex, Object propValue) {
        // A blank value clears all four value fields of the row and stops before any dimension
        // lookup.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (Objects.isNull(propValue) || StringUtils.isBlank(propValue.toString())) {
            model.setValue("dimensionid", null, rowIndex);
            model.setValue("dimensionvalue", null, rowIndex);
            model.setValue("dimensiontext", null, rowIndex);
            model.setValue("dimensiontext_tag", null, rowIndex);
            view.updateView("dimensionid", rowIndex);
            view.updateView("dimensionvalue", rowIndex);
            view.updateView("dimensiontext", rowIndex);
            view.updateView("dimensiontext_tag", rowIndex);
            return;
        }
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;
        DynamicObject entryEntity = abstractFormDataModel.getEntryEntity("sendentryentity", rowIndex);
        long dimensionId = entryEntity.getLong("senddimension_id");
        // A value without a dimension gets the same hint as in click and leaves the other fields
        // as they are.
        if (dimensionId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareSendEntryPlugin_0", "fi-pa-formplugin"));
            return;
        }
        DynamicObject clickDimension = PADimensionHelper.loadDimension(dimensionId);
        if (Objects.isNull(clickDimension)) {
            view.showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareSendEntryPlugin_0", "fi-pa-formplugin"));
            return;
        }
        String dimensionType = clickDimension.getString("dimensiontype");
        // Records the type code before the enum check, so even an unknown type is stored in
        // senddimtype.
        model.setValue("senddimtype", dimensionType, rowIndex);
        view.updateView("senddimtype", rowIndex);

        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
        if (dimensionTypeEnum == null) {
            return;
        }
        switch (dimensionTypeEnum) {
            case DATABASE:
                //维度类型：基础资料
                DynamicObject dimensionsource = clickDimension.getDynamicObject("dimensionsource");
                if (!Objects.isNull(dimensionsource)) {
                    Object pkValue = dimensionsource.getPkValue();
                    if (!Objects.isNull(pkValue)) {
                        // For base data the source entity's form id becomes sendmatename; for
                        // assistant data the fixed assistant-data detail entity is used. Other
                        // types leave sendmatename unchanged. The value is set on the row object
                        // rather than through model.setValue.
                        entryEntity.set("sendmatename", pkValue);
                    }
                }
                break;
            case ASSISTANTDATA:
                //维度类型：辅助资料
                DynamicObject assistantSource = clickDimension.getDynamicObject("assistantsource");
                Object number = assistantSource.get("number");
                if (!Objects.isNull(number)) {
                    entryEntity.set("sendmatename", "bos_assistantdata_detail");

                }
                break;
            // 其它类暂不处理
            default:
                break;
        }
    }

    /**
     * 重置其它字段
     *
     * @param rowIndex
     */
    private void conditionChangeReset(int rowIndex) {
        // Clears the values and the source entity but keeps the row's dimension and senddimtype,
        // since only the condition changed.
        IDataModel model = this.getModel();
        model.setValue("dimensionid", null, rowIndex);
        model.setValue("dimensionvalue", null, rowIndex);
        model.setValue("sendmatename", null, rowIndex);
        model.setValue("dimensiontext", null, rowIndex);
        model.setValue("dimensiontext_tag", null, rowIndex);
        this.getView().updateView("dimensionid", rowIndex);
        this.getView().updateView("dimensionvalue", rowIndex);
        this.getView().updateView("sendmatename", rowIndex);
        this.getView().updateView("dimensiontext", rowIndex);
        this.getView().updateView("dimensiontext_tag", rowIndex);
    }

    /**
     * 重置其它字段
     *
     * @param rowIndex
     */
    private void senddimensionChangeReset(int rowIndex) {
        // Clears every field that depends on the dimension, including senddimtype. It resets the
        // condition to "A" and then fills senddimtype again from the newly chosen dimension.
        IDataModel model = this.getModel();
        model.setValue("dimensionid", null, rowIndex);
        model.setValue("dimensionvalue", null, rowIndex);
        model.setValue("sendmatename", null, rowIndex);
        model.setValue("senddimtype", null, rowIndex);
        model.setValue("combofield", "A", rowIndex);
        model.setValue("dimensiontext", null, rowIndex);
        model.setValue("dimensiontext_tag", null, rowIndex);
        this.getView().updateView("dimensionid", rowIndex);
        this.getView().updateView("dimensionvalue", rowIndex);
        this.getView().updateView("sendmatename", rowIndex);
        this.getView().updateView("senddimtype", rowIndex);
        this.getView().updateView("combofield", rowIndex);
        this.getView().updateView("dimensiontext", rowIndex);
        this.getView().updateView("dimensiontext_tag", rowIndex);
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;
        DynamicObject entryEntity = abstractFormDataModel.getEntryEntity("sendentryentity", rowIndex);
        // The dimension itself is not among the cleared fields, so it still holds the new choice.
        // A cleared dimension reads as 0 and leaves senddimtype empty.
        long dimensionId = entryEntity.getLong("senddimension_id");
        if (dimensionId == 0L) {
            return;
        }
        DynamicObject clickDimension = PADimensionHelper.loadDimension(dimensionId);
        if (Objects.isNull(clickDimension)) {
            return;
        }
        String dimensionType = clickDimension.getString("dimensiontype");
        model.setValue("senddimtype", dimensionType, rowIndex);
        this.getView().updateView("senddimtype", rowIndex);
    }

    /**
     * 打开维度值界面（辅助资料）
     *
     * @param name
     * @param selected
     * @param orgFilter
     */
    private void openFuListView(String name, Object[] selected, QFilter orgFilter) {
        // Modal multi-select list of assistant-data details. Org isolation is on and the use-org
        // id is 0. Its result comes back under "bosAssCallBack".
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_assistantdata_detail");
        para.setFormId("bos_listf7");
        para.setUseOrgId(0L);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        // Rows from the earlier choice open already ticked; a null selection opens with none
        // ticked.
        if (!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
        // Adds the group condition to the filter that click passed in; that filter object is what
        // goes into the list's filter parameters.
        orgFilter.and("group.number", "=", name);
        para.getListFilterParameter().getQFilters().add(orgFilter);
        this.getView().showForm(para);
    }

    /**
     * 打开维度值界面（基础资料）
     *
     * @param name
     * @param selected
     * @param filter
     */
    private void openListView(String name, Object[] selected, QFilter filter) {
        // Modal multi-select list of the base-data entity named by name, with org isolation on. It
        // uses the same callback key as the assistant-data list, so callBackFormula handles both
        // alike.
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId(name);
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setShowQuickFilter(true);
        if (!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        // Replaces the list filter parameter with a new one holding only the given filter, which
        // may be null.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        para.setListFilterParameter(listFilterParameter);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
        this.getView().showForm(para);
    }

}
