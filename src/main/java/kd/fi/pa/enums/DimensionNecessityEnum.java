package kd.fi.pa.enums;

/**
 * 维度必要性，编码即分析模型维度分录 necessity_dim 的值（"0" 或空表示非必要维度）
 */
public enum DimensionNecessityEnum {

    /** 期间 */
    PERIOD("1"),
    /** 组织 */
    ORG("2"),
    /** 科目 */
    ACCOUNT("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
