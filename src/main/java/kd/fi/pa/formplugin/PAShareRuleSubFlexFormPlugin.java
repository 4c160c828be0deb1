/*
 * Turns the share rule's column and row parameters into a single dynamic entry description and
 * fills the grid as soon as the form is created. getEntryColumnAndData replaces the parent's
 * source, so the parent's field registration, caching and filling all read these parameters.
 * afterCreateNewData lets the parent cache the description first, then calls buildDataToShowEntry.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.fi.pa.dto.PADynamicEntryDTO;

/**
 * 分摊规则的子页面：分摊比例 pa_sharerulereceiveshow（分录 entryentity）和限定组合 pa_sharerulelimitcomb（分录 entryentitylimit）
 * <p>
 * 自定义参数 params 每项一列，标识为 "columnNumber_序号"：receivedimtype 为空、"3"、"6" 的列为文本，"decimal" 为数值，
 * 其他为 columnKey 的基础资料。detailParams 为分录的行：保存过的行（列标识到值，基础资料为 id），
 * 或分摊因子的行（shareKeyIds 逗号分隔，依次为值列、比例列之外各列的值，sharevalue 为值列的值）。
 */
public class PAShareRuleSubFlexFormPlugin extends PADynamicEntryFormPlugin {

    @Override
    protected List<PADynamicEntryDTO> getEntryColumnAndData(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        List<Map<String, Object>> params = parse(parameter.getCustomParam("params"));
        String[][] columns = new String[params.size()][];
        for (int i = 0; i < params.size(); i++) {
            Map<String, Object> param = params.get(i);
            Object type = param.get("receivedimtype");
            // Parameter types map to the parent's column codes: "decimal" to "4"; null, "3" or "6"
            // to text "3"; anything else to base data "1", referencing columnKey.
            String columnType = "decimal".equals(type) ? COLUMN_TYPE_DECIMAL
                    : type == null || "3".equals(type) || "6".equals(type) ? "3" : "1";
            // The index suffix keeps field keys unique when two parameters share a columnNumber,
            // e.g. "dept_0" and "dept_1".
            columns[i] = new String[] {columnType, param.get("columnNumber") + "_" + i, (String) param.get("columnName"),
                    (String) param.get("columnKey")};
        }
        List<Map<String, Object>> details = parse(parameter.getCustomParam("detailParams"));
        // Each row has one slot per column; a slot left unset stays null, and the parent still
        // assigns that null.
        Object[][] data = new Object[details.size()][columns.length];
        for (int row = 0; row < data.length; row++) {
            Map<String, Object> detail = details.get(row);
            Object shareKeyIds = detail.get("shareKeyIds");
            // Rows without shareKeyIds are saved rows read by column key; rows with it are share
            // factor rows whose ids are used left to right.
            Iterator<String> keyIds = shareKeyIds == null ? null : Arrays.asList(shareKeyIds.toString().split(",")).iterator();
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i][1];
                if (keyIds == null) {
                    data[row][i] = detail.get(column);
                } else if (column.startsWith("sharevalue_")) {
                    data[row][i] = detail.get("sharevalue");
                } else if (!column.startsWith("sharerate_") && keyIds.hasNext()) {
                    data[row][i] = keyIds.next().trim();
                }
            }
        }
        PADynamicEntryDTO dto = new PADynamicEntryDTO();
        // The form id decides which of the two subpages' entries receives the description.
        dto.setEntryKey("pa_sharerulelimitcomb".equals(parameter.getFormId()) ? "entryentitylimit" : "entryentity");
        dto.setColumns(columns);
        dto.setData(data);
        return Collections.singletonList(dto);
    }

    private static List<Map<String, Object>> parse(Object json) {
        // A missing parameter gives an empty list, and so a grid with no columns or rows.
        return json == null ? new ArrayList<>(0) : JSON.parseObject(json.toString(), new TypeReference<List<Map<String, Object>>>() {});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Filling runs after the parent has cached the description.
        buildDataToShowEntry(getModel(), getView());
    }
}
