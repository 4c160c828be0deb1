package kd.fi.pa.common.enums;

/**
 * 执行状态，编码即 pa_executionlog 的 execution_status 和分录 entry_executionstatus 的值
 * <p>
 * "1" 留给执行中。
 */
public enum PASyncLogStatusEnum {

    /** 新建 */
    NEW("0"),
    /** 成功 */
    SUCCESS("2"),
    /** 失败 */
    FAILURE("3");

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
