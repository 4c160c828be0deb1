package kd.fi.pa.enums;

/**
 * 调度执行参数的时间类型，编码即 pa_syncdataparam.timetype 的值
 */
public enum TimeTypeEnum {

    /** 日期 */
    DATE("1"),
    /** 期间 */
    PERIOD("2"),
    /** 其他（模型的期间维度不是日期或期间类型） */
    OTHER("3");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 时间类型编码
     * @return 对应的枚举，空值或未知编码时为 {@link #OTHER}，不返回null
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return OTHER;
    }
}
