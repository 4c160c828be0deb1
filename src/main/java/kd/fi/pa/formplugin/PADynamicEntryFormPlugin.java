package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.dto.PADynamicEntryDTO;

/**
 * 动态分录表单插件：分录的列、数据和单元格样式由打开方通过自定义参数传入
 */
public class PADynamicEntryFormPlugin extends AbstractFormPlugin {

    /**
     * 自定义参数：分录描述列表（PADynamicEntryDTO）的JSON
     */
    public static final String CUSTOM_PARAM_DYNAMIC_ENTRY = "customDynamicEntryDTOList";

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
        String json = param instanceof String ? (String) param : JSON.toJSONString(param);
        return JSON.parseObject(json, new TypeReference<List<PADynamicEntryDTO>>() {});
    }

    /**
     * 将分录描述中的数据填入分录（引用列的值为id），并设置单元格样式。没有数据的分录保持不变。
     * @param model 数据模型
     * @param view 当前页面
     */
    protected void buildDataToShowEntry(IDataModel model, IFormView view) {
        List<PADynamicEntryDTO> dtoList = getEntryColumnAndData(view);
        model.beginInit();
        for (PADynamicEntryDTO dto : dtoList) {
            String entryKey = dto.getEntryKey();
            Object[][] data = dto.getData();
            String[][] columns = dto.getColumns();
            for (int row = 0; data != null && row < data.length; row++) {
                if (row >= model.getEntryRowCount(entryKey)) {
                    model.createNewEntryRow(entryKey);
                }
                for (int i = 0; i < columns.length && i < data[row].length; i++) {
                    model.setValue(columns[i][1], data[row][i], row);
                }
            }
        }
        model.endInit();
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
