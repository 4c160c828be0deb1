/*
 * Holds only the enabled code "1", read through getCodeString for comparison with enable fields.
 */
package kd.fi.pa.common.enums;

/**
 * 启用状态，编码即各资料 enable 字段的值（"0" 为禁用）
 */
public enum EnableStatusEnum {

    /** 启用 */
    enable("1");

    private final String code;

    EnableStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
