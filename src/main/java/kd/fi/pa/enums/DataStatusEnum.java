/*
 * Maps detail data statuses to the byte codes 1 to 4, and finds the constant for a code by
 * scanning values().
 */
package kd.fi.pa.enums;

/**
 * 明细数据状态，编码以数字字符串存于明细表的 datastatus
 */
public enum DataStatusEnum {

    /** 源数据（同步） */
    SOURCE((byte) 1),
    /** 调整 */
    ADJUST((byte) 2),
    /** 派生 */
    DERIVATION((byte) 3),
    /** 分摊 */
    ALLOCATE((byte) 4);

    private final byte code;

    DataStatusEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * @param code 状态编码
     * @return 对应的枚举，未知编码时为null
     */
    public static DataStatusEnum getEnumByCode(byte code) {
        for (DataStatusEnum value : values()) {
            // Compares primitive bytes, so any code outside 1 to 4, including 0, falls through to
            // null.
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
