/*
 * Pairs each execution mode with the string code stored in the execution log's execution_mode
 * field.
 */
package kd.fi.pa.enums;

/**
 * 执行方式，编码即 pa_executionlog.execution_mode 的值
 */
public enum ExecutionModeEnum {

    /** 规则执行 */
    execute("1"),
    /** 反写（冲销） */
    writeOff("2"),
    /** 数据调整 */
    adjust("3");

    private final String code;

    ExecutionModeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
