package kd.fi.pa.enums;

/**
 * 调度执行参数的日期范围，编码即 pa_syncdataparam.daterange 的值
 * <p>
 * 按运行当天计算；count 为天数，range 为天数范围，date 为指定日期。
 */
public enum DateRangeEnum {

    /** 最近 count 天 */
    OTHER_DAYS("1"),
    /** count 天前的那一天 */
    FEW_DAYS_AGO("2"),
    /** range 指定的天数范围 */
    SOME_DAYS("3"),
    /** 早于 date */
    LESS_DAY("4"),
    /** 晚于 date */
    LARGE_DAY("5"),
    /** 等于 date */
    EQUAL_DAY("6"),
    /** 未选择或未知的范围 */
    NONE("");

    private final String code;

    DateRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 日期范围编码
     * @return 对应的枚举，空值或未知编码时为 {@link #NONE}，不返回null
     */
    public static DateRangeEnum getDateRangeEnum(String code) {
        for (DateRangeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return NONE;
    }
}
