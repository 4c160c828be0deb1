package kd.fi.pa.enums;

/**
 * 字段类型，编码即字段列表（pa_fieldlist）返回的类型和维度字段 valuetype 的值
 * <p>
 * 派生规则映射表两边的字段类型须一致；"其他"类型维度的值是文本，只能对应文本字段。
 */
public enum FieldTypeEnum {

    /** 基础资料 */
    BASEDATA("1"),
    /** 下拉列表 */
    COMBO("2"),
    /** 数值 */
    NUMBER("3"),
    /** 日期 */
    DATE("4"),
    /** 文本 */
    TEXT("5"),
    /** 其他 */
    OTHER("6");

    private final String code;

    FieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
