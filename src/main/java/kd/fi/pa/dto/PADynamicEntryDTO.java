/*
 * Bean describing a dynamic entry grid, its query and its cell colours, carried between pages as
 * JSON. It only stores what its setters are given, and toString renders the whole bean through
 * fastjson.
 */
package kd.fi.pa.dto;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Map;

/**
 * 动态分录的描述：列、查询条件、数据和单元格样式
 * <p>
 * 以 JSON 在页面之间和页面缓存中传递，属性都有 getter/setter。
 */
public class PADynamicEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分录标识 */
    private String entryKey;
    /** 每列一个数组：[类型, 字段标识, 标题, 基础资料, 是否必录]；类型 "1"、"2" 的列存引用的 id，"4" 为数值，其他为文本 */
    private String[][] columns;
    /** 行 × 列的值 */
    private Object[][] data;
    /** 单元格样式，键为 "字段标识,行号"，值为颜色 */
    private Map<String, String> dataStyle;
    /** 查询的实体 */
    private String entityNumber;
    /** 查询的字段 */
    private String fields;
    /** 序列化的查询条件（QFilter.toSerializedString） */
    private String qFilterStr;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String[][] getColumns() {
        return columns;
    }

    /**
     * Each column array is read by position, so its five slots must keep their order.
     */
    public void setColumns(String[][] columns) {
        this.columns = columns;
    }

    public Object[][] getData() {
        return data;
    }

    /**
     * Stores the array as given. Rows line up with columns by index, with data[r][c] belonging to
     * columns[c], so both arrays must keep the same column order.
     */
    public void setData(Object[][] data) {
        this.data = data;
    }

    public Map<String, String> getDataStyle() {
        return dataStyle;
    }

    public void setDataStyle(Map<String, String> dataStyle) {
        this.dataStyle = dataStyle;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getqFilterStr() {
        return qFilterStr;
    }

    public void setqFilterStr(String qFilterStr) {
        this.qFilterStr = qFilterStr;
    }

    /** 显示为 JSON */
    @Override
    public String toString() {
        // Serializes through the getters, so the output shows whatever arrays and map are
        // currently set.
        return JSON.toJSONString(this);
    }
}
