/*
 * Builds entry grids whose columns and rows the opener supplies as JSON. getEntityType clones the
 * form's entity type and adds one field per described column. afterCreateNewData caches the
 * descriptions by entry key, and buildDataToShowEntry, which a subclass calls, fills the rows and
 * colours cells. Every step re-reads the descriptions through getEntryColumnAndData, so a subclass
 * that overrides it changes the fields, the cache and the data together. Each column array is read
 * by position: type, field key, caption, referenced entity.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.dto.PADynamicEntryDTO;

/**
 * 动态分录表单插件：分录的列、数据和单元格样式由打开方通过自定义参数传入，
 * 分录字段按每个描述的列在实体类型上动态注册
 * <p>
 * 列类型（column[0]）："1" 基础资料、"2" 辅助资料，引用 column[3] 指定的实体，数据存 id；
 * "4" 数值（度量）；其他为文本。
 */
public class PADynamicEntryFormPlugin extends AbstractFormPlugin {

    /**
     * 自定义参数：分录描述列表（PADynamicEntryDTO）的JSON
     */
    public static final String CUSTOM_PARAM_DYNAMIC_ENTRY = "customDynamicEntryDTOList";

    /**
     * 页面缓存：分录标识到分录描述的JSON，子类在编辑时读写
     */
    public static final String PAGE_CACHE_DYNAMIC_ENTRY_MAP = "pageCacheDynamicEntryDTOMap";

    /** 列类型：数值 */
    public static final String COLUMN_TYPE_DECIMAL = "4";

    /**
     * 打开方传入的分录描述，每次调用返回新的对象
     * @param view 当前页面
     * @return 分录描述，没有时为空列表
     */
    protected List<PADynamicEntryDTO> getEntryColumnAndData(IFormView view) {
        Object param = view.getFormShowParameter().getCustomParam(CUSTOM_PARAM_DYNAMIC_ENTRY);
        if (param == null) {
            return new ArrayList<>(0);
        }
        // The parameter may arrive as JSON text or as an already parsed object; the object is
        // serialized again so both cases go through one parse.
        String json = param instanceof String ? (String) param : JSON.toJSONString(param);
        return JSON.parseObject(json, new TypeReference<List<PADynamicEntryDTO>>() {});
    }

    /**
     * 在实体类型的副本上，为每个分录描述的列注册分录字段
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType newType;
        try {
            // Fields are added to a clone, so the original entity type keeps its own properties.
            newType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException exp) {
            // The checked clone failure is rethrown as the platform's unchecked exception, keeping
            // the cause.
            throw new KDException(exp, new ErrorCode("PADynamicEntryFormPlugin", exp.getMessage()));
        }
        for (PADynamicEntryDTO dto : getEntryColumnAndData(getView())) {
            // Precondition: each description's entry key must name an entry property that already
            // exists on the form.
            EntryProp entryProp = (EntryProp) newType.getProperty(dto.getEntryKey());
            for (String[] column : dto.getColumns()) {
                // One field is appended to the entry's row type per column, in column order; its
                // key column[1] is what later assignments and styles use.
                entryProp.getDynamicCollectionItemPropertyType().getProperties().add(createProperty(column));
            }
        }
        e.setNewEntityType(newType);
    }

    private DynamicProperty createProperty(String[] column) {
        DynamicProperty prop;
        // Types "1" and "2" both become base data references to entity column[3], so the values
        // assigned later must be ids.
        if ("1".equals(column[0]) || "2".equals(column[0])) {
            prop = new BasedataProp(column[1], column[3]);
        } else {
            // Type "4" gives a decimal field; any other type, including a null one, gives a text
            // field.
            prop = new DynamicProperty(column[1], COLUMN_TYPE_DECIMAL.equals(column[0]) ? "decimal" : "text");
        }
        prop.setDisplayName(new LocaleString(column[2]));
        return prop;
    }

    /**
     * 先把分录描述放入页面缓存，新建数据时的赋值可以同步到缓存
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Keyed by entry key, so when two descriptions share a key only the later one is cached.
        Map<String, PADynamicEntryDTO> dtoMap = new HashMap<>(4);
        for (PADynamicEntryDTO dto : getEntryColumnAndData(getView())) {
            dtoMap.put(dto.getEntryKey(), dto);
        }
        // The map is stored as JSON text, because the page cache holds string values.
        getPageCache().put(PAGE_CACHE_DYNAMIC_ENTRY_MAP, JSON.toJSONString(dtoMap));
    }

    /**
     * 将分录描述中的数据填入分录（引用列的值为id），并设置单元格样式。没有数据的分录保持不变。
     * @param model 数据模型
     * @param view 当前页面
     */
    protected void buildDataToShowEntry(IDataModel model, IFormView view) {
        List<PADynamicEntryDTO> dtoList = getEntryColumnAndData(view);
        // The bulk assignments are placed between beginInit and endInit so they count as
        // initialization; the grids are refreshed only after endInit.
        model.beginInit();
        for (PADynamicEntryDTO dto : dtoList) {
            String entryKey = dto.getEntryKey();
            Object[][] data = dto.getData();
            String[][] columns = dto.getColumns();
            // A null data array leaves the entry alone. Otherwise rows are overwritten from row 0,
            // and a row is created only when data is longer than the entry; e.g. 2 existing rows
            // and 3 data rows create one new row. Rows past the end of data keep their values.
            for (int row = 0; data != null && row < data.length; row++) {
                if (row >= model.getEntryRowCount(entryKey)) {
                    model.createNewEntryRow(entryKey);
                }
                // Cells pair with columns by position: a short data row leaves the trailing fields
                // unchanged, and values beyond the column count are ignored.
                for (int i = 0; i < columns.length && i < data[row].length; i++) {
                    model.setValue(columns[i][1], data[row][i], row);
                }
            }
        }
        model.endInit();
        // The view refresh and the styles come after endInit, so the grid shows the final values.
        for (PADynamicEntryDTO dto : dtoList) {
            view.updateView(dto.getEntryKey());
            setCellStyle(view, dto);
        }
    }

    /**
     * 样式键为 "字段,行号"，值为字体颜色
     */
    private void setCellStyle(IFormView view, PADynamicEntryDTO dto) {
        Map<String, String> dataStyle = dto.getDataStyle();
        if (dataStyle == null || dataStyle.isEmpty()) {
            return;
        }
        List<CellStyle> styleList = new ArrayList<>(dataStyle.size());
        for (Map.Entry<String, String> entry : dataStyle.entrySet()) {
            // A key such as "amount,2" colours field amount in row 2; a row part that is not an
            // integer makes parseInt throw.
            String[] keyArr = entry.getKey().split(",");
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey(keyArr[0]);
            cellStyle.setRow(Integer.parseInt(keyArr[1]));
            cellStyle.setForeColor(entry.getValue());
            styleList.add(cellStyle);
        }
        ((EntryGrid) view.getControl(dto.getEntryKey())).setCellStyle(styleList);
    }
}
