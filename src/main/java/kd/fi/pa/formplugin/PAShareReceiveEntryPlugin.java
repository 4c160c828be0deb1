/*
 * Drives the receiver entry grid of an allocation rule form. It limits which dimensions a row may
 * pick, opens a value picker that suits the chosen dimension's type, and writes the picked values
 * back into the row. Clicking receivedimvalue reads the current row's dimension and opens a list,
 * an assistant-data list, a text view or a dimension info view; the matching closedCallBack action
 * then fills receivedimvalue, receivedimensiontext and receivedimensiontext_tag. Changing
 * receivedimension clears the row's value fields, and changing sharefactor rebuilds every row from
 * the factor's dimensions.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 分摊接收方
 */
public class PAShareReceiveEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(PAShareReceiveEntryPlugin.class);

    /**
     * Narrows the receivedimension F7 list by adding QFilters to the list parameter before it
     * opens. For SHARE_SUBJECT and SHARE_FIXED rules it removes dimensions barred by the analysis
     * model, and for every rule type it removes dimensions already used in the grid.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters =  showParameter.getListFilterParameter().getQFilters();
        if ("receivedimension".equals(name)) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("receiveentryentity");
            // With no rows there is nothing to exclude, so the list opens unfiltered; the
            // analysis-model limit is skipped in this case too.
            if(Objects.isNull(entryEntity) || entryEntity.isEmpty()){
               return;
            }
            String ruleType = (String) model.getValue("receiverule");
            // Only these two rule types limit dimensions by necessity; other rule types still get
            // the already-used filter further down.
            if (ShareTypeEnum.SHARE_SUBJECT.getType().equals(ruleType) || ShareTypeEnum.SHARE_FIXED.getType().equals(ruleType)) {
                //limit dimension type
                Long analysisModelId = (Long) this.getView().getFormShowParameter().getCustomParam("analysismodel");
                // The analysis model id comes from a custom parameter of the form's show
                // parameter; when it is absent, only the already-used filter applies.
                if(analysisModelId == null) {
                    //can not limit dimension number
                } else {
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,"pa_analysismodel");
                    if(analysisModel == null) {
                        //can not limit dimension number
                    } else {
                        // Collects dimension numbers to hide. PERIOD-necessity dimensions are
                        // hidden for both rule types, and ACCOUNT-necessity dimensions are hidden
                        // only for SHARE_SUBJECT. For example, a model with one PERIOD and one
                        // ACCOUNT dimension hides both under SHARE_SUBJECT but only the PERIOD one
                        // under SHARE_FIXED.
                        DynamicObjectCollection col = analysisModel.getDynamicObjectCollection("dimension_entry");
                        List<String> notSelectList = new ArrayList<>(2);
                        for(DynamicObject entryObj : col) {
                            DynamicObject dim = entryObj.getDynamicObject("dimension");
                            if(dim != null){
                                String necessity = entryObj.getString("necessity_dim");   //enum
                                if(DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                                    notSelectList.add(dim.getString("number"));
                                } else {
                                    if (ShareTypeEnum.SHARE_SUBJECT.getType().equals(ruleType)) {
                                        if(DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                                            notSelectList.add(dim.getString("number"));
                                        }
                                    }
                                }
                            }
                        }
                        // An empty list adds no filter, so a model with neither necessity leaves
                        // the list unrestricted by number.
                        if(!notSelectList.isEmpty()) {
                            qFilters.add(new QFilter("number","not in",notSelectList));
                        }
                    }
                }
            }
            //已经添加的不能再选择了
            List<Object> dims=new ArrayList<>();
            // Gathers the ids of dimensions already set on any row, the current row included. Rows
            // with no dimension, or whose value prints blank, are skipped.
            Iterator iterator = entryEntity.iterator();
            while(iterator.hasNext()) {
                DynamicObject dynamicObject=(DynamicObject)iterator.next();
                Object dim=dynamicObject.get("receivedimension");
                if(Objects.isNull(dim) || StringUtils.isBlank(dim.toString())){
                    continue;
                }
                DynamicObject dimObj=(DynamicObject)dim;
                dims.add(dimObj.get("id"));
            }
            // This filter is added even when dims is empty, which happens when every row is still
            // blank.
            qFilters.add(new QFilter("id","not in",dims));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Wires both entry points: a click on the value field opens the value picker, and the F7 hook
     * on the dimension field applies the filters in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //值段
        this.addClickListeners("receivedimvalue");
        BasedataEdit dimensionEdit=(BasedataEdit)this.getView().getControl("receivedimension");
        dimensionEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Opens the value picker for the current row's dimension. Each picker's close action is
     * handled in closedCallBack, which writes the result back to that same current row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (!StringUtils.equals(source.getKey(), "receivedimvalue")) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int index = model.getEntryCurrentRowIndex("receiveentryentity");
        DynamicObject entryEntity = model.getEntryEntity("receiveentryentity", index);
        //获取选中的维度
        long dimensionId = entryEntity.getLong("receivedimension_id");
        // A receivedimension_id of 0 means no dimension is set on the row. The same tip is shown
        // when the id no longer loads a dimension.
        if (dimensionId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0", "fi-pa-formplugin"));
            return;
        }
        DynamicObject clickDimension=PADimensionHelper.loadDimension(dimensionId);
        if (Objects.isNull(clickDimension)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0", "fi-pa-formplugin"));
            return;
        }
        String dimensionType = clickDimension.getString("dimensiontype");
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
        logger.info(String.format("PAShareReceiveEntryPlugin DimensionType : %s, DimensionTypeEnum: %s", dimensionType, dimensionTypeEnum));
        // A dimension type that maps to no enum value opens nothing; the log line above records
        // the raw type for that case.
        if (dimensionTypeEnum == null) {
            return;
        }
        switch (dimensionTypeEnum) {
            // Base-data dimensions list records of the entity named by the dimension source's
            // primary key. The same key string is used both as the list's bill form id and to
            // build the enable/status filter.
            case DATABASE:
                DynamicObject dimensionsource = clickDimension.getDynamicObject("dimensionsource");
                if(Objects.isNull(dimensionsource)) {
                    break;
                }
                Object pkValue=dimensionsource.getPkValue();
                if(Objects.isNull(pkValue)) {
                    break;
                }
                Object[] selected=null;
                //已选中的
                Object ids=entryEntity.get("receivedimid");
                // Pre-selects what the row already holds. Keys of the JSON map in
                // receivedimensiontext_tag win; only when that map is absent are the comma-split
                // receivedimid values used. With neither, nothing is pre-selected.
                HashMap map = JSON.parseObject(entryEntity.getString("receivedimensiontext_tag"), HashMap.class);
                if(map == null && !Objects.isNull(ids) && StringUtils.isNotBlank(ids.toString())) {
                    selected=ids.toString().split(",");
                }else if(map != null){
                    selected=map.keySet().toArray();
                }
                String pkStr=pkValue.toString();
                QFilter filter = this.setFilter(pkStr);
                // 加上维度类型过滤条件
                QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(clickDimension);
                // The dimension-type filter is ANDed onto the enable/status filter. If setFilter
                // returned null, the type filter is used alone, and the result may still be null
                // when both are absent.
                if (!Objects.isNull(dimensionTypeQFilter)) {
                    if (Objects.isNull(filter)) {
                        filter = dimensionTypeQFilter;
                    } else {
                        filter = filter.and(dimensionTypeQFilter);
                    }
                }
                openListView(pkStr, selected, filter);
                break;
            case ASSISTANTDATA:
                // Assistant-data dimensions open the assistant-data detail list for the source's
                // group number, with the same pre-selection rule as above.
                DynamicObject assistantSource =(DynamicObject) clickDimension.get("assistantsource");
                Object number=assistantSource.get("number");
                if(Objects.isNull(number)) {
                    break;
                }
                Object[] assistantSelected=null;
                //已选中的
                Object assistantIds=entryEntity.get("receivedimid");
                HashMap assistantMap = JSON.parseObject(entryEntity.getString("receivedimensiontext_tag"), HashMap.class);
                if(assistantMap == null && !Objects.isNull(assistantIds) && StringUtils.isNotBlank(assistantIds.toString())) {
                    assistantSelected=assistantIds.toString().split(",");
                }else if(assistantMap != null){
                    assistantSelected=assistantMap.keySet().toArray();
                }
                // Keeps only entries whose enable equals the enable code and whose status is C.
                QFilter assistantFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()).and("status", "=", "C");
                openFuListView(number.toString(), assistantSelected, assistantFilter);
                break;
            // Free-text dimensions edit the value in a text view, one value per line. When the row
            // has a value but no tag, the comma list is turned into lines, so "a,b" becomes "a"
            // and "b" on separate lines; a blank value always starts the view empty.
            case OTHER: //文本型(其他)
                String dimensionValueTag = entryEntity.getString("receivedimensiontext_tag");
                String dimensionName=entryEntity.getString("receivedimension.name");
                String dimensionValue=entryEntity.getString("receivedimvalue");
                if (StringUtils.isNotBlank(dimensionValue)) {
                    if (StringUtils.isBlank(dimensionValueTag)) {
                        dimensionValueTag = dimensionValue.replace(",", "\n");
                    }
                } else {
                    dimensionValueTag = "";
                }

                PARuleHelper.openView(this, dimensionName, dimensionValueTag);
                break;
            // For enum dimensions the tag holds a JSON map, and its keys joined by commas become
            // the pre-selected text. For example, a map with keys 1 and 2 gives "1,2". The view
            // returns through the receiverdimensioninfo action.
            case DENUMS:
                logger.info("PAShareReceiveEntryPlugin dimension is enum type");
                String text = entryEntity.getString("receivedimensiontext_tag");
                if (StringUtils.isNotBlank(text)) {
                    Map<String, String> textMap=JSON.parseObject(text, new TypeReference<Map<String, String>>() {});
                    text= String.join(",", textMap.keySet());
                }
                PARuleHelper.openDimensionInfoView(this, text, clickDimension.getLong("id"),clickDimension.getString("name"), "receiverdimensioninfo", true);
            default:
                break;
        }
    }

    /**
     * Builds a status filter that uses only the fields the target entity actually has. It returns
     * null when the entity has neither enable nor status; an entity with only status gets just
     * status = 'C'.
     */
    private QFilter setFilter(String pkValue) {
        QFilter qFilter = null;
        // An empty object of the entity is created only to read its property list from the entity
        // type.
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

    /**
     * Routes field changes to their handlers, using only the first entry of the change set for the
     * new value and row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName=e.getProperty().getName();
        ChangeData[] valueSet=e.getChangeSet();
        Object propValue=valueSet[0].getNewValue();
        int rowIndex=valueSet[0].getRowIndex();
        switch (propName) {
            case "receivedimvalue":
                this.dimensionValueChange(rowIndex, propValue);
                break;
            case "receivedimension":
                this.receivedimensionChangeReset(rowIndex);
                break;
            case "sharefactor":
                this.shareByFactor();
                break;
            default:
                break;
        }
    }

    /**
     * Maps each picker's close action to its write-back. The base-data and assistant-data lists
     * both use bosAssCallBack, the text view uses otherCallBack, and the enum view goes through
     * PARuleHelper with this grid's field names.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object result = e.getReturnData();
        switch (actionId) {
            case "bosAssCallBack":
                this.callBackFormula(e, false);
                break;
            case "otherCallBack":
                this.callBackFormula(e, true);
                break;
            case "receiverdimensioninfo":
                PARuleHelper.processDimensionInfoCloseBack(this, result, "receiveentryentity", "receivedimid", "receivedimvalue", "receivedimensiontext");
                break;
            default:
                break;
        }
    }

    /**
     * Writes a picker result into the current row of receiveentryentity. A null result, such as a
     * closed picker with no choice, leaves the row unchanged.
     */
    private void callBackFormula(ClosedCallBackEvent e, boolean isStr) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        int row = this.getModel().getEntryCurrentRowIndex("receiveentryentity");
        String dimensionValue;
        String content;
        if (isStr) {
            // Text results arrive one value per line. The display value turns line breaks into
            // commas, while the content keeps the lines, so "a\nb" is stored as "a,b" and as
            // "a\nb".
            dimensionValue = returnData.toString().replace("\n", ",");
            content = returnData.toString();
        } else {
            ListSelectedRowCollection data = (ListSelectedRowCollection)returnData;
            // Selected list rows become comma-joined names for display and a JSON map of primary
            // key to name as content. That map is the one read back as pre-selected keys when the
            // picker reopens.
            List<String> names = new ArrayList(data.size());
            Map<Object, String> map = new HashMap(data.size());
            Iterator rowIterator = data.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow datum = (ListSelectedRow)rowIterator.next();
                map.put(datum.getPrimaryKeyValue(), datum.getName());
                names.add(datum.getName());
            }
            dimensionValue=String.join(",", names);
            content= SerializationUtils.toJsonString(map);
        }
        // Only the two display fields are capped, at 1024 and 255 characters;
        // receivedimensiontext_tag keeps the full content. A 300-character content is therefore
        // cut to 255 in receivedimensiontext but stored whole in the tag.
        this.getModel().setValue("receivedimvalue", dimensionValue.length() > 1024 ? dimensionValue.substring(0, 1024) : dimensionValue, row);
        this.getModel().setValue("receivedimensiontext", content.length() > 255 ? content.substring(0, 255) : content, row);
        this.getModel().setValue("receivedimensiontext_tag", content, row);
    }

    /**
     * Rebuilds the grid from the chosen share factor. When sharefactor is cleared, the grid is
     * emptied instead.
     */
    private void shareByFactor() {
        Object value=this.getModel().getValue("sharefactor");
        if(Objects.isNull(value)) {
            this.shareIsNull();
        }else {
            DynamicObject dynamicObject=(DynamicObject)value;
            Object pkValue=dynamicObject.getPkValue();
            String metaName=dynamicObject.getDataEntityType().getName();
            // The factor is reloaded by id through the entity name of the selected object, so
            // shareSelect reads the cached record rather than the field's own value. A missing
            // record shows a message and leaves the grid as it is.
            DynamicObject factorObject=BusinessDataServiceHelper.loadSingleFromCache(metaName,new QFilter("id","=",pkValue).toArray());
            if(Objects.isNull(factorObject)) {
                this.getView().showMessage(ResManager.loadKDString("分摊因子所选维度为空", "PAShareReceiveEntryPlugin_1", "fi-pa-formplugin"));
                return;
            }
            this.shareSelect(factorObject);
        }
    }

    /**
     * Replaces every row with one row per dimension in the factor's dimension collection, kept in
     * the same order. With an empty or missing collection it shows a message and leaves the grid
     * untouched.
     */
    private void shareSelect(DynamicObject dynamicObject) {
        DynamicObjectCollection dimList=(DynamicObjectCollection)dynamicObject.get("dimension");
        if(!Objects.isNull(dimList) && !dimList.isEmpty()) {
            IDataModel model = this.getModel();
            model.deleteEntryData("receiveentryentity");
            // The rows are created and filled between beginInit and endInit, and the grid view is
            // refreshed once after endInit.
            model.beginInit();
            model.batchCreateNewEntryRow("receiveentryentity",dimList.size());
            DynamicObjectCollection dynamicObjects=model.getEntryEntity("receiveentryentity");
            DynamicProperty receiveDimension= dynamicObjects.getDynamicObjectType().getProperty("receivedimension");
            for(int i=0;i<dimList.size();i++) {
                DynamicObject entry=dynamicObjects.get(i);
                Object fbasedataid=dimList.get(i).get("fbasedataid");
                // Each row's receivedimension is written straight into the row object from the
                // collection's fbasedataid, so the row holds only the dimension and its value
                // fields stay empty.
                receiveDimension.setValueFast(entry,fbasedataid);
            }
            model.endInit();
            this.getView().updateView("receiveentryentity");
        } else {
            this.getView().showMessage(ResManager.loadKDString("分摊因子所选维度为空", "PAShareReceiveEntryPlugin_1", "fi-pa-formplugin"));
        }
    }

    /**
     * Clears every row, unchecks inputratiobox and hides the receivesubflex panel.
     */
    private void shareIsNull() {
        this.getModel().deleteEntryData("receiveentryentity");
        this.getModel().setValue("inputratiobox",false);
        this.getView().setVisible(false, "receivesubflex");
    }

    /**
     * Reacts to an edit of receivedimvalue on the given row. A non-blank value records the
     * dimension's type and, for base-data and assistant-data dimensions, the entity name used as
     * receivematename. A blank value clears all value fields of the row.
     */
    private void dimensionValueChange(int rowIndex, Object propValue) {
        IDataModel model = this.getModel();
        if (!Objects.isNull(propValue) && !StringUtils.isBlank(propValue.toString())) {
            AbstractFormDataModel abstractFormDataModel =  (AbstractFormDataModel) model;
            DynamicObject entryEntity = abstractFormDataModel.getEntryEntity("receiveentryentity", rowIndex);
            long dimensionId = entryEntity.getLong("receivedimension_id");
            if (dimensionId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0", "fi-pa-formplugin"));
                return;
            }
            DynamicObject clickDimension =PADimensionHelper.loadDimension(dimensionId);
            if(Objects.isNull(clickDimension)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PAShareReceiveEntryPlugin_0", "fi-pa-formplugin"));
                return;
            }
            String dimensionType = (String)clickDimension.get("dimensiontype");
            // receivedimtype is set and refreshed before the type check, so even an unknown type
            // is stored on the row.
            model.setValue("receivedimtype", dimensionType, rowIndex);
            this.getView().updateView("receivedimtype", rowIndex);
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
            if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
                DynamicObject dimensionsource =(DynamicObject) clickDimension.get("dimensionsource");
                if(Objects.isNull(dimensionsource)) {
                    return;
                }
                Object pkValue=dimensionsource.getPkValue();
                if(Objects.isNull(pkValue)){
                    return;
                }
                // Base-data dimensions store the source's primary key as receivematename, and
                // assistant-data dimensions store the fixed detail entity name. The value is set
                // on the row object directly rather than through the model.
                entryEntity.set("receivematename",pkValue);
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
                DynamicObject assistantSource =(DynamicObject) clickDimension.get("assistantsource");
                Object number=assistantSource.get("number");
                if(Objects.isNull(number)) {
                    return;
                }
                entryEntity.set("receivematename","bos_assistantdata_detail");
            }
        } else {
            // Clearing the value also clears its ids, display text and tag, so a later pick starts
            // with nothing pre-selected.
            model.setValue("receivedimid", null, rowIndex);
            model.setValue("receivedimvalue", null, rowIndex);
            model.setValue("receivedimensiontext", null, rowIndex);
            model.setValue("receivedimensiontext_tag", null, rowIndex);
            this.getView().updateView("receivedimid", rowIndex);
            this.getView().updateView("receivedimvalue", rowIndex);
            this.getView().updateView("receivedimensiontext", rowIndex);
            this.getView().updateView("receivedimensiontext_tag", rowIndex);
        }
    }

    /**
     * A new dimension makes the old values meaningless, so every value field on that row is
     * cleared, including receivematename and receivedimtype, and each one is refreshed in the
     * view.
     */
    private void receivedimensionChangeReset(int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("receivedimid", null, rowIndex);
        model.setValue("receivedimvalue", null, rowIndex);
        model.setValue("receivematename", null, rowIndex);
        model.setValue("receivedimtype", null, rowIndex);
        model.setValue("receivedimensiontext", null, rowIndex);
        model.setValue("receivedimensiontext_tag", null, rowIndex);
        this.getView().updateView("receivedimid", rowIndex);
        this.getView().updateView("receivedimvalue", rowIndex);
        this.getView().updateView("receivematename", rowIndex);
        this.getView().updateView("receivedimtype", rowIndex);
        this.getView().updateView("receivedimensiontext", rowIndex);
        this.getView().updateView("receivedimensiontext_tag", rowIndex);
    }

    /**
     * 辅助资料
     */
    private void openFuListView(String name, Object[] selected, QFilter orgFilter) {
        // Multi-select modal list of assistant-data detail records at a fixed 960 by 580 size. The
        // result comes back to callBackFormula through the bosAssCallBack action.
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_assistantdata_detail");
        para.setFormId("bos_listf7");
        // The use-org id is fixed to 0 for this list.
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
        // A null selection means nothing is pre-selected, and the list's default selection is
        // kept.
        if(!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
        orgFilter.and("group.number", "=", name);
        para.getListFilterParameter().getQFilters().add(orgFilter);
        this.getView().showForm(para);
    }

    /**
     * 基础资料
     */
    private void openListView(String name, Object[] selected, QFilter filter) {
        // Multi-select modal list of the base-data entity given by name, configured the same way
        // as the assistant-data list.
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
        para.setIsolationOrg(true);
        if(!Objects.isNull(selected)) {
            para.setSelectedRows(selected);
        }
        // A new filter parameter replaces the default one and carries the built filter, which may
        // be null when the entity has neither enable nor status and no dimension-type filter
        // applies.
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        para.setListFilterParameter(listFilterParameter);
        // Uses the same action id as the assistant-data list, so both results are written back
        // through callBackFormula as selected list rows.
        para.setCloseCallBack(new CloseCallBack(this, "bosAssCallBack"));
        this.getView().showForm(para);
    }
}
