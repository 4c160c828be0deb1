/*
 * A graph node of the more-node type that also carries a list of sibling nodes. Its constructor
 * replaces the type that Node sets by default, so only the list and the type differ from Node.
 */
package kd.fi.pa.review.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 分摊汇总下的“更多”节点：id 为数字字符串，relative 为分摊汇总节点，
 * brothers 为该汇总下已展示的明细节点
 */
public class MoreNode extends Node {

    private List<Node> brothers = new ArrayList<>(4);

    public MoreNode() {
        setType(DataReviewNodeTypeEnum.MORE_NODE.getCode());
    }

    public List<Node> getBrothers() {
        return brothers;
    }

    public void setBrothers(List<Node> brothers) {
        this.brothers = brothers;
    }
}
