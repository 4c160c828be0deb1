/*
 * Runs a dialog that either picks rows of summed model data or edits adjustment result rows; the
 * mode comes from the customAdjustDataOperateType show parameter ("1" selects source data, "2",
 * "3_2" and "3" edit results). The columns, rows and cell colours of each entry are stored as JSON
 * in the page cache under PAGE_CACHE_DYNAMIC_ENTRY_MAP, which maps an entry key to a
 * PADynamicEntryDTO. afterCreateNewData seeds that map, and each later handler parses it, changes
 * one DTO and writes the whole map back, so the order of these calls matters. In mode "1" the
 * source grid is filled page by page from queries. In mode "3" edited cells are compared with the
 * source row and stay red through row copies and deletes. On OK the mode and the cached map are
 * returned to the parent view.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.control.AdjustSourceEntryGrid;
import kd.fi.pa.helper.PAAnalysisModelHelper;

public class PASelectSourceDataFormPlugin extends PADynamicEntryFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

        // Every handler reads the mode from the show parameter again instead of keeping it in a
        // field.
        String opeType = (String)getView().getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // 如果是选择源数据类型
        if ("1".equals(opeType)) {
            // Only in select mode is each entry key registered as a custom control; onGetControl
            // then replaces the sourcedataentry grid with a paging control.
            List<PADynamicEntryDTO> entryColumnAndData = getEntryColumnAndData(getView());
            for (PADynamicEntryDTO entryDTO : entryColumnAndData) {
                String entryKey = entryDTO.getEntryKey();
                // 将分录控件加入到自定义控件集合里
                this.getView().addCustomControls(entryKey);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String opeType = (String)view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // sourcedataentry1 is hidden by default, and only case "3" shows it again.
        view.setVisible(Boolean.FALSE, "sourcedataentry1");
        // Each mode leaves one panel open and locks it against collapsing: "1" the source panel,
        // "2" and "3_2" the result panel, "3" the add-data panel with the unpaged sourcedataentry1
        // grid.
        switch (opeType) {
            case "1":
                view.setVisible(Boolean.FALSE, "adjustresultflex");
                Container container = (Container)view.getControl("sourcedataflex");
                container.setCollapseable(false);
                break;
            case "2":
                view.setVisible(Boolean.FALSE, "sourcedataflex", "advcopy");
                // Mode "2" starts with one empty result row whose organisation and period
                // dimensions are filled in and locked.
                int idx = model.createNewEntryRow("adjustresultentry");
                //添加默认值
                processDefaultData(model, view, idx);
                container = (Container)view.getControl("adjustresultflex");
                container.setCollapseable(false);
                break;
            case "3_2":
                view.setVisible(Boolean.FALSE, "sourcedataflex", "advcontoolbarap");
                container = (Container) view.getControl("adjustresultflex");
                container.setCollapseable(false);
                break;
            case "3":
                view.setVisible(Boolean.FALSE, "advadd", "sourcedataentry");
                view.setVisible(Boolean.TRUE, "sourcedataentry1");
                EntryGrid entity = (EntryGrid)view.getControl("sourcedataentry1");
                entity.setSplitPage(false);
                container = (Container) view.getControl("adddataflex");
                container.setCollapseable(false);
                break;
            default:
        }
        // The cache is seeded here, before any other handler parses it, and holds each entry's DTO
        // under its entry key.
        List<PADynamicEntryDTO> dynamicEntryDTOList = getEntryColumnAndData(view);
        Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = new HashMap<>(2);
        for (PADynamicEntryDTO dto : dynamicEntryDTOList) {
            // The source rows are left out of the cache; in select mode afterBindData queries them
            // again page by page.
            if ("sourcedataentry".equalsIgnoreCase(dto.getEntryKey()) || "sourcedataentry1".equalsIgnoreCase(dto.getEntryKey())) {
                // 源数据分录的数据不放入缓存
                dto.setData(null);
            }
            dynamicEntryDTOMap.put(dto.getEntryKey(), dto);
        }
        view.getPageCache().put(PAGE_CACHE_DYNAMIC_ENTRY_MAP, JSON.toJSONString(dynamicEntryDTOMap));
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String opeType = (String)getView().getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // 选择源数据类型
        if ("1".equals(opeType)) {
            // Select mode: for each entry, the first page of summed rows is queried with the DTO's
            // serialized filter, and the total count is set so the grid can page.
            List<PADynamicEntryDTO> entryColumnAndData = getEntryColumnAndData(view);
            for (PADynamicEntryDTO entryDTO : entryColumnAndData) {
                String entryKey = entryDTO.getEntryKey();
                EntryGrid entryGrid = (EntryGrid)view.getControl(entryKey);
                int startPageIndex = 0;  // 第一页
                int startRowIndex = 0;
                int pageRow = entryGrid.getPageRow();
                String[][] columns = entryDTO.getColumns();
                String entityNumber = entryDTO.getEntityNumber();
                String fields = entryDTO.getFields();
                QFilter filter = QFilter.fromSerializedString(entryDTO.getqFilterStr());
                // Only the first page is loaded. The values map to fields by position, so the
                // query must return the columns in the order of getColumns().
                Object[][] dataArr = PAAnalysisModelHelper.queryModelSumPage(columns, entityNumber, fields, new QFilter[] {filter},
                    startPageIndex, pageRow);
                // getDataEntity(true) is used, and the entry collection is cleared so that
                // rebinding does not stack rows on top of the earlier ones.
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryKey);
                entryEntity.clear();
                for (Object[] data : dataArr) {
                    DynamicObject entry = entryEntity.addNew();
                    for (int i = 0; i < data.length; i++) {
                        // columns[i][1] is the field key, so query value i goes to the i-th
                        // configured column.
                        entry.set(columns[i][1], data[i]);
                    }
                }
                // 为了实现分页
                int count = PAAnalysisModelHelper.countModelSum(entityNumber, new QFilter[] {filter});
                dataEntity.getDataEntityState().setEntryRowCount(entryKey, count); // 要有这个设置
                dataEntity.getDataEntityState().setEntryPageSize(entryKey, pageRow);
                dataEntity.getDataEntityState().setEntryStartRowIndex(entryKey, startRowIndex);
                view.updateView(entryKey);
            }
        } else { // 引入修改的数据、增加类型
            // In the edit modes the rows come from the inherited buildDataToShowEntry.
            buildDataToShowEntry(model, view);
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        IFormView view = this.getView();
        String key = e.getKey();
        String opeType = (String)view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // This applies only to the sourcedataentry grid in select mode; other keys and modes keep
        // the control the platform supplies.
        if ("sourcedataentry".equals(key) && "1".equals(opeType)) {
            List<PADynamicEntryDTO> dynamicEntryDTOList = getEntryColumnAndData(view);
            for (PADynamicEntryDTO entryDTO : dynamicEntryDTOList) {
                String entryKey = entryDTO.getEntryKey();
                // An AdjustSourceEntryGrid is built around each cached entry DTO and wired to this
                // view under the entry key.
                AdjustSourceEntryGrid entryGridControl = new AdjustSourceEntryGrid(entryDTO);
                entryGridControl.setView(view);
                entryGridControl.setKey(entryKey);
                entryGridControl.setEntryKey(entryKey);
                entryGridControl.setSplitPage(true); // 设置为分页

                // When the event has no control yet, the grid is looked up by key in the form
                // tree, so its column items can be moved to the replacement.
                Control oldGrid = e.getControl();
                if (oldGrid == null) {
                    oldGrid = findControl(entryKey);
                }
                if (oldGrid instanceof EntryGrid) {
                    entryGridControl.getItems().addAll(((EntryGrid)oldGrid).getItems()); // 将原控件的子控件加入到新的控件中
                }
                e.setControl(entryGridControl);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is looked at, for both its row and its new
        // value.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int rowIdx = changeData.getRowIndex();
        IDataModel model = getModel();
        IFormView view = getView();

        // 将分录数据存入缓存中
        int cnt = model.getEntryRowCount("adjustresultentry");
        setDynamicEntryDTOMap(model, view, "adjustresultentry", false, cnt);

        String opeType = (String)view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // 如果是修改类型，就要为修改的单元格以红色显示
        if ("3".equals(opeType)) {
            Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get(PAGE_CACHE_DYNAMIC_ENTRY_MAP),
                    new TypeReference<Map<String, PADynamicEntryDTO>>() {});
            // Mode "3": the changed cell is compared with the source row, and the outcome is
            // stored as a "field,row" colour entry in the DTO's style map.
            PADynamicEntryDTO resultDTO = dynamicEntryDTOMap.get("adjustresultentry");
            String[][] columns = resultDTO.getColumns();
            // Column type defaults to "3", so a property not found in the columns is compared as a
            // plain value.
            String columnType = "3";
            for (String[] column : columns) {
                if (propertyName.equals(column[1])) {
                    columnType = column[0];
                    break;
                }
            }
            Object sourceValue, resultValue;
            // Result fields are named after their source field plus one trailing character, which
            // is dropped to read the source value from row 0. Types "1" and "2" are reference
            // columns: they are compared by id, the source "_id" counts as empty when it is null,
            // blank or "0", and the new value is a DynamicObject whose "id" is read.
            if (!"1".equals(columnType) && !"2".equals(columnType)) {
                sourceValue = model.getValue(propertyName.substring(0, propertyName.length() - 1), 0);
                resultValue = newValue;
            } else {
                sourceValue = model.getValue(propertyName.substring(0, propertyName.length() - 1) + "_id", 0);
                sourceValue = (sourceValue == null || StringUtils.isEmpty(sourceValue.toString()) || "0".equals(sourceValue.toString())) ? null : sourceValue;
                resultValue = newValue != null ? ((DynamicObject)newValue).get("id") : null;
            }

            Map<String, String> dataStyleMap = resultDTO.getDataStyle();
            String color;
            // The values differ when exactly one of them is null or when equals fails in either
            // direction. Example: source 100, new 120 gives red and stores key "amount1,2" for row
            // 2; setting the value back to 100 removes the key and paints it black.
            if ((sourceValue != null && !sourceValue.equals(resultValue)) || (resultValue != null && !resultValue.equals(sourceValue))) {
                color = "red";
                if (dataStyleMap == null) {
                    dataStyleMap = new HashMap<>(8);
                    resultDTO.setDataStyle(dataStyleMap);
                }
                dataStyleMap.put(propertyName + ',' + rowIdx, color);
            } else {
                color = "black";
                // 数值相等，去掉字体颜色
                if (dataStyleMap != null) {
                    dataStyleMap.remove(propertyName + ',' + rowIdx);
                }
            }
            // The style change is written back to the cache before painting, so a later copy or
            // delete sees it.
            view.getPageCache().put(PAGE_CACHE_DYNAMIC_ENTRY_MAP, JSON.toJSONString(dynamicEntryDTOMap));

            // Only the cell that changed is restyled; the other cells keep their colours.
            List<CellStyle> styleList = new ArrayList<>(8);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(rowIdx);
            cellStyle.setForeColor(color);
            cellStyle.setFieldKey(propertyName);
            styleList.add(cellStyle);
            EntryGrid entity = (EntryGrid)this.getControl("adjustresultentry");
            entity.setCellStyle(styleList);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String opeType = (String)view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
        // Deleting a result row stores its current index before the row is removed;
        // setDynamicEntryDTOMap needs that index afterwards to renumber the style keys. Select
        // mode is excluded.
        if ("deleteentry".equalsIgnoreCase(operateKey) && !"1".equals(opeType)) {
            view.getPageCache().put("deleteRowIdx", String.valueOf(model.getEntryCurrentRowIndex("adjustresultentry")));
            int cnt = model.getEntryRowCount("adjustresultentry");
            // The last remaining result row cannot be deleted; the operation is cancelled with a
            // tip.
            if (cnt <= 1) {
                view.showTipNotification(ResManager.loadKDString("至少要一行数据。", "PASelectSourceDataFormPlugin_0",
                    "fi-pa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IDataModel model = getModel();
        IFormView view = getView();

        // 插入、删除、复制行后，在这里处理dynamicEntryDTOMap缓存数据。
        int curIdx = model.getEntryCurrentRowIndex("adjustresultentry");
        switch (operateKey) {
            case "newentry":
                // 初始化默认值。
                processDefaultData(model, view, curIdx);
            case "copyentryrow":
                // 复制行，如果有单元格红色，就设置复制行的样式。
            case "deleteentry":
                if ("copyentryrow".equals(operateKey)) {
                    Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get(PAGE_CACHE_DYNAMIC_ENTRY_MAP),
                            new TypeReference<Map<String, PADynamicEntryDTO>>() {});
                    PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOMap.get("adjustresultentry");
                    Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
                    if (dataStyleMap != null) {
                        List<CellStyle> styleList = new ArrayList<>(8);
                        // The copied row is taken to be the last row; every style key of the
                        // source row (curIdx) is repeated for it and painted at once.
                        int copyIdx = model.getEntryRowCount("adjustresultentry") - 1;
                        Map<String, String> newDataStyleMap = new HashMap<>(dataStyleMap.size() + 4);
                        for (Map.Entry<String, String> entry : dataStyleMap.entrySet()) {
                            String[] keyArr = entry.getKey().split(",");
                            String color = entry.getValue();
                            if (Integer.parseInt(keyArr[1]) == curIdx) {
                                newDataStyleMap.put(keyArr[0] + ',' + copyIdx, color);
                                CellStyle cellStyle = new CellStyle();
                                cellStyle.setRow(copyIdx);
                                cellStyle.setForeColor(color);
                                cellStyle.setFieldKey(keyArr[0]);
                                styleList.add(cellStyle);
                            }
                        }
                        // 原有的
                        newDataStyleMap.putAll(dataStyleMap);
                        dynamicEntryDTO.setDataStyle(newDataStyleMap);
                        // 样式设置后，将修改后的结果数据放入到缓存中。
                        view.getPageCache().put(PAGE_CACHE_DYNAMIC_ENTRY_MAP, JSON.toJSONString(dynamicEntryDTOMap));

                        EntryGrid entity = (EntryGrid)this.getControl("adjustresultentry");
                        entity.setCellStyle(styleList);
                    }
                }

                // 同步分录数据到缓存
                int cnt = model.getEntryRowCount("adjustresultentry");
                // After a delete, the style map is rebuilt so that it only keeps the keys of the
                // remaining rows, renumbered after the deleted row.
                setDynamicEntryDTOMap(model, view, "adjustresultentry", "deleteentry".equals(operateKey), cnt);
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        IFormView view = this.getView();
        IDataModel model = getModel();
        Map<String, Object> resultMap = new HashMap<>(2);
        // Only the OK button is handled. Each mode checks its own condition and returns early with
        // a tip, and the dialog stays open.
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            // 调整分录数据
            Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get(PAGE_CACHE_DYNAMIC_ENTRY_MAP),
                    new TypeReference<Map<String, PADynamicEntryDTO>>() {});
            String opeType = (String)view.getFormShowParameter().getCustomParam("customAdjustDataOperateType");
            resultMap.put("opeType", opeType);
            switch (opeType) {
                case "1":
                    // 选择源数据
                    EntryGrid grid = (EntryGrid)view.getControl("sourcedataentry");
                    int[] selectRows = grid.getSelectRows();
                    // Select mode needs at least one selected source row.
                    if (selectRows.length <= 0) {
                        view.showTipNotification(ResManager.loadKDString("请选择源数据。", "PASelectSourceDataFormPlugin_1",
                            "fi-pa-formplugin"));
                        return;
                    }
                    // A rowCnt of 0 makes setDynamicEntryDTOMap copy only the selected rows; the
                    // map is then parsed again because the old instance does not contain that
                    // write.
                    setDynamicEntryDTOMap(model, view, "sourcedataentry", false, 0, selectRows);
                    dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get(PAGE_CACHE_DYNAMIC_ENTRY_MAP),
                            new TypeReference<Map<String, PADynamicEntryDTO>>() {});
                    break;
                case "2":
                    int cnt = model.getEntryRowCount("adjustresultentry");
                    // Mode "2" needs at least one row. Like "3_2" and "3" it also stops when a
                    // required column is empty.
                    if (cnt == 0) {
                        view.showTipNotification(ResManager.loadKDString("请新增数据行。", "PASelectSourceDataFormPlugin_2",
                            "fi-pa-formplugin"));
                        return;
                    }
                    // 检查必填
                    if (checkRequired(model, view, cnt)) {
                        return;
                    }
                    break;
                case "3_2":
                    cnt = model.getEntryRowCount("adjustresultentry");
                    // 检查必填
                    if (checkRequired(model, view, cnt)) {
                        return;
                    }
                    break;
                case "3":
                    // 修改类型的数据未做修改时不能确认
                    cnt = model.getEntryRowCount("adjustresultentry");
                    // 只有一行且没有修改样式时提示
                    Map<String, String> dataStyle = dynamicEntryDTOMap.get("adjustresultentry").getDataStyle();
                    // A single row with no red cells means nothing was edited. With more rows the
                    // check is skipped, because extra rows count as changes.
                    if (cnt == 1 && (dataStyle == null || dataStyle.isEmpty())) {
                        view.showTipNotification(ResManager.loadKDString("数据未做修改，请先修改。", "PASelectSourceDataFormPlugin_3",
                            "fi-pa-formplugin"));
                        return;
                    }
                    // 检查必填
                    if (checkRequired(model, view, cnt)) {
                        return;
                    }
                    break;
                default:
            }
            // The parent receives opeType and the full entry DTO map, and the dialog closes.
            resultMap.put("data", dynamicEntryDTOMap);
            view.returnDataToParent(resultMap);
            view.close();
        }
    }

    /**
     * Depth-first search of the whole form tree, starting at the root control's items.
     */
    private Control findControl(String key) {
        FormRoot rootControl = (FormRoot)this.getView().getRootControl();
        return findControl(key, rootControl.getItems());
    }

    /**
     * Returns the first control in pre-order whose key matches, going into containers only;
     * returns null when nothing matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (key.equals(ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    private void processDefaultData(IDataModel model, IFormView view, int idx) {
        // Defaults come from the parent form: its analysis model lists dimensions, and each one
        // has a necessity code.
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject anaModel = (DynamicObject) parentModel.getValue("analysismodel");
        DynamicObjectCollection dimEntryCol = anaModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dyo : dimEntryCol) {
            String necessity = dyo.getString("necessity_dim");
            // Dimensions without a necessity code get no default.
            if (StringUtils.isEmpty(necessity)) {
                continue;
            }
            String dimNumber = dyo.getDynamicObject("dimension").getString("number");
            // An organisation dimension gets the parent's createorg, and a period dimension gets
            // the parent's period; the cell is then disabled so the value cannot be changed in
            // this row.
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                model.setValue(dimNumber, parentModel.getValue("createorg"), idx);
                view.setEnable(Boolean.FALSE, idx, dimNumber);
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                model.setValue(dimNumber, parentModel.getValue("period"), idx);
                view.setEnable(Boolean.FALSE, idx, dimNumber);
            }
        }
    }

    /**
     *  获取调整结果中必填。
     * @return 必填未填返回true，都填了返回false
     */
    private boolean checkRequired(IDataModel model, IFormView view, int cnt) {
        // Checks each row against the cached result columns. column[4] is read as the required
        // flag and column[2] as the name shown to the user.
        Map<String, PADynamicEntryDTO> dynamicEntryDTOMap = JSON.parseObject(view.getPageCache().get(PAGE_CACHE_DYNAMIC_ENTRY_MAP),
                new TypeReference<Map<String, PADynamicEntryDTO>>() {});
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOMap.get("adjustresultentry");
        String[][] columns = dynamicEntryDTO.getColumns();
        // 必填的单元格未填时，将提示的列名称放到去重列表中
        Set<String> errorColumn = new LinkedHashSet<>(columns.length / 2);
        for (int idx = 0; idx < cnt; idx++) {
            for (String[] column : columns) {
                Object value = model.getValue(column[1], idx);
                if (Boolean.parseBoolean(column[4])
                        && (value == null || StringUtils.isEmpty(value.toString()))) {
                    // A value is missing when it is null or its string form is empty.
                    errorColumn.add('"' + column[2] + '"');
                }
            }
        }
        if (!errorColumn.isEmpty()) {
            // All missing column names are joined with "、" into a single tip, and true tells the
            // caller to stop.
            view.showTipNotification(String.format(
                ResManager.loadKDString("请按要求填写%s。", "PASelectSourceDataFormPlugin_4", "fi-pa-formplugin"),
                String.join("、", errorColumn)));
            return true;
        }
        return false;
    }

    /**
     * 将分录数据写入缓存
     *
     * @param deleteFlag true时要处理样式map
     */
    private void setDynamicEntryDTOMap(IDataModel model, IFormView view, String entryKey, boolean deleteFlag, int rowCnt, int... idxArr) {
        // Rebuilds the data array of one entry DTO from the model and saves the whole map again.
        // Reference columns (types "1" and "2") store the "_id" value.
        Map<String, PADynamicEntryDTO> dynamicEntryDTOMap =
            JSON.parseObject(view.getPageCache().get(PAGE_CACHE_DYNAMIC_ENTRY_MAP), new TypeReference<Map<String, PADynamicEntryDTO>>() {});
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOMap.get(entryKey);
        String[][] columns = dynamicEntryDTO.getColumns();
        Object[][] data;
        Map<String, String> dataStyleMap = dynamicEntryDTO.getDataStyle();
        Map<String, String> newDataStyleMap = new HashMap<>(8);
        // The style map is only rebuilt when deleteFlag is true and the DTO already has styles;
        // otherwise it is left as it was.
        boolean styleNotEmpty = dataStyleMap != null;
        // When rowCnt is 0 or less, only the rows listed in idxArr are copied, packed into
        // positions 0, 1, ... in the order given.
        if (rowCnt <= 0) {
            data = new Object[idxArr.length][columns.length];
            int rowIdx = 0;
            for (int idx : idxArr) {
                for (int i = 0; i < columns.length; i++) {
                    data[rowIdx][i] = model.getValue(
                            !"1".equals(columns[i][0]) && !"2".equals(columns[i][0]) ? columns[i][1] : columns[i][1] + "_id", idx);
                    // 删除行且有数据样式时，要处理样式map
                    if (deleteFlag && styleNotEmpty && dataStyleMap.containsKey(columns[i][1] + ',' + rowIdx)) {
                        newDataStyleMap.put(columns[i][1] + ',' + rowIdx, dataStyleMap.get(columns[i][1] + ',' + rowIdx));
                    }
                }
                rowIdx++;
            }
        } else {
            data = new Object[rowCnt][columns.length];
            // In the all-rows branch the index stored by beforeDoOperation is the deleted row.
            // Without a delete, rowCnt is used, so no key is shifted.
            int deletedIdx = deleteFlag ? Integer.parseInt(view.getPageCache().get("deleteRowIdx")) : rowCnt;
            for (int rowIdx = 0; rowIdx < rowCnt; rowIdx++) {
                for (int i = 0; i < columns.length; i++) {
                    data[rowIdx][i] = model.getValue(
                            !"1".equals(columns[i][0]) && !"2".equals(columns[i][0]) ? columns[i][1] : columns[i][1] + "_id", rowIdx);
                    // Rows before the deleted one keep their key, and later rows take the old key
                    // one below. Example: rows 0..2, row 1 deleted, new row 1 takes the old colour
                    // "f,2", and "f,1" is dropped.
                    String oldKey = columns[i][1] + ',' + (rowIdx < deletedIdx ? rowIdx : rowIdx + 1);
                    if (deleteFlag && styleNotEmpty && dataStyleMap.containsKey(oldKey)) {
                        newDataStyleMap.put(columns[i][1] + ',' + rowIdx, dataStyleMap.get(oldKey));
                    }
                }
            }
        }
        dynamicEntryDTO.setData(data);
        if (deleteFlag && styleNotEmpty) {
            // A rebuilt map with no entries is stored as null, which the checks in click and
            // afterDoOperation treat as no styles.
            dynamicEntryDTO.setDataStyle(newDataStyleMap.isEmpty() ? null : newDataStyleMap);
        }
        view.getPageCache().put(PAGE_CACHE_DYNAMIC_ENTRY_MAP, JSON.toJSONString(dynamicEntryDTOMap));
    }
}
