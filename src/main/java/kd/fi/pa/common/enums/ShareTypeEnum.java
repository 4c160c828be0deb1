package kd.fi.pa.common.enums;

/**
 * 分摊方式，类型即 pa_sharerulenew.receiverule 的值
 * <p>
 * 按分摊因子、按科目的类型同时是发送方条件 combofield 中可录入值的 "A"、"B"。
 */
public enum ShareTypeEnum {

    /** 按分摊因子 */
    SHARE_FACTOR("A"),
    /** 按科目（参考度量） */
    SHARE_SUBJECT("B"),
    /** 固定比例 */
    SHARE_FIXED("C");

    private final String type;

    ShareTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
