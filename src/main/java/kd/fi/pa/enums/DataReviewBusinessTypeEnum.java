/*
 * Maps each business type of a data review node to the string code stored in the node's typeValue,
 * and resolves a code back to its constant by scanning values().
 */
package kd.fi.pa.enums;

/**
 * 数据追溯节点的业务类型，编码写在节点数据的 typeValue 中
 */
public enum DataReviewBusinessTypeEnum {

    /** 汇总数据（某一时间戳时的状态） */
    SUMMARY("1"),
    /** 无规则写入的明细（同步、调整） */
    DETAIL("2"),
    /** 作为派生规则输入的汇总 */
    DERIVATION_SUMMARY("3"),
    /** 派生规则写入的明细 */
    DERIVATION_DETAIL("4"),
    /** 作为分摊规则输入的汇总 */
    SHARE_SUMMARY("5"),
    /** 分摊规则写入的明细 */
    SHARE_DETAIL("6");

    private final String code;

    DataReviewBusinessTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 业务类型编码
     * @return 对应的枚举，未知编码时为null
     */
    public static DataReviewBusinessTypeEnum getEnumByCode(String code) {
        for (DataReviewBusinessTypeEnum value : values()) {
            // equals is called on the constant's own non-null code, so a null argument matches
            // nothing and yields null instead of throwing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
