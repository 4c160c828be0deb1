package kd.fi.pa.review;

import java.util.List;

import kd.fi.pa.review.model.Node;

/**
 * 数据追溯图的构造，每个方法返回 {"nodes":[...],"edges":[...]} 的 JSON 字符串
 */
public class PADataReviewBuilder {

    private PADataReviewBuilder() {
    }

    /**
     * @return 以该汇总为起点的图，nodes[0] 为该汇总节点
     */
    public static String init(Long modelId, Long summaryId, String measureNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 节点向源端展开的新节点和边
     */
    public static String leftTrace(Node node) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 节点向目标端展开的新节点和边
     */
    public static String rightTrace(Node node) {
        throw new UnsupportedOperationException();
    }

    /**
     * 重建分摊汇总节点下的明细节点和“更多”节点
     * @param parentNodeId 分摊汇总节点 id
     * @param detailIds 选中的明细 id
     * @param trunkDetailId 追溯路径上的明细 id，没有时为 -1
     */
    public static String buildShareDetailsBy(String parentNodeId, Long modelId, List<Long> detailIds,
                                             String measureNumber, Long trunkDetailId) {
        throw new UnsupportedOperationException();
    }
}
