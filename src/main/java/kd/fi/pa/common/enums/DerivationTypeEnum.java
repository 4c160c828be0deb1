package kd.fi.pa.common.enums;

/**
 * 派生方式，类型即 pa_derivationrule.derivationmode 的值（"C" 为自定义脚本）
 */
public enum DerivationTypeEnum {

    /** 映射表 */
    DERIVATION_MAPPING_TABLE("A"),
    /** 映射关系 */
    DERIVATION_MAPPING_RELATIONSHIP("B");

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
