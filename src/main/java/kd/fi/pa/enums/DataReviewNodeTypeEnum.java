/*
 * Maps the node types of the data review graph to the type strings written into node JSON, and
 * resolves a string sent back by the front end to its constant.
 */
package kd.fi.pa.enums;

/**
 * 数据追溯图的节点类型，编码即节点 JSON 的 "type"，前端控件点击时原样传回
 */
public enum DataReviewNodeTypeEnum {

    /** 数据节点 */
    NODE("node"),
    /** 向源端展开的占位节点 */
    SOURCE_NODE("source"),
    /** 向目标端展开的占位节点 */
    TARGET_NODE("target"),
    /** 分摊汇总下的“更多”节点 */
    MORE_NODE("more");

    private final String code;

    DataReviewNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 节点类型编码
     * @return 对应的枚举，未知编码时为null
     */
    public static DataReviewNodeTypeEnum getEnumByCode(String code) {
        for (DataReviewNodeTypeEnum value : values()) {
            // Matching is exact and case-sensitive, and a null code simply finds no constant.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
