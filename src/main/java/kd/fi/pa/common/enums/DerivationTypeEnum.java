/*
 * Maps the one-letter derivationmode codes to constants. getEnumByType scans the values in order
 * and calls equals on the constant's own code, so a null or unknown code returns null instead of
 * throwing.
 */
package kd.fi.pa.common.enums;

/**
 * 派生方式，类型即 pa_derivationrule.derivationmode 的值
 */
public enum DerivationTypeEnum {

    /** 映射表 */
    DERIVATION_MAPPING_TABLE("A"),
    /** 映射关系 */
    DERIVATION_MAPPING_RELATIONSHIP("B"),
    /** 自定义脚本 */
    DERIVATION_SCRIPT("C");

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * @param type 派生方式的值
     * @return 对应的枚举，未知值时为null
     */
    public static DerivationTypeEnum getEnumByType(String type) {
        for (DerivationTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
