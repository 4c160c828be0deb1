package kd.fi.pa.enums;

/**
 * 维度类型，编码即 pa_dimension.dimensiontype 的值
 * <p>
 * "3"(其他) 和 "6"(枚举) 的维度值是文本，其余类型的维度值引用基础资料。
 */
public enum DimensionTypeEnum {

    /** 基础资料 */
    DATABASE("1"),
    /** 辅助资料 */
    ASSISTANTDATA("2"),
    /** 其他（文本） */
    OTHER("3"),
    /** 期间 */
    PERIOD("4"),
    /** 日期 */
    DATE("5"),
    /** 枚举 */
    DENUMS("6");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }

    /**
     * @param code 维度类型编码
     * @return 对应的枚举，空值或未知编码时为null
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 同 {@link #getEnum(String)}，用于从缓存的编码还原
     */
    public static DimensionTypeEnum getCode(String code) {
        return getEnum(code);
    }
}
