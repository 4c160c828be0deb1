package kd.fi.pa.enums;

/**
 * 调度执行参数的执行操作，编码即 pa_syncdataparam.operation 的值
 */
public enum ExecuteOperationEnum {

    /** 规则执行（权限项 pa_businessexecute） */
    RULE_EXECUTE("1"),
    /** 数据取数（权限项 pa_dataextracting） */
    FETCH_DATA("2"),
    /** 未选择或未知的操作 */
    NONE("");

    private final String code;

    ExecuteOperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 执行操作编码
     * @return 对应的枚举，空值或未知编码时为 {@link #NONE}，不返回null
     */
    public static ExecuteOperationEnum getExecuteOperationEnum(String code) {
        for (ExecuteOperationEnum value : values()) {
            if (value != NONE && value.code.equals(code)) {
                return value;
            }
        }
        return NONE;
    }
}
