/*
 * Mutable bean for one node of the trace graph, filled through setters and written to JSON through
 * its getters, with every id held as a string. The type defaults to the plain node code, and
 * subclasses such as MoreNode overwrite it. NodeData groups the business fields under data.
 * relative points at another Node object, so one node's content can appear inside another's when
 * the graph is serialized.
 */
package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 数据追溯图的节点，以 JSON 与前端控件往返
 * <p>
 * id 都是字符串，以免 64 位 id 在前端失真。数据节点的 dataId 为汇总或明细的 id，
 * detailDatestamp 为其所处的明细时间戳；展开占位节点的 relative 为其所属的数据节点。
 */
public class Node {

    private String id;
    /** 节点类型编码，见 {@link DataReviewNodeTypeEnum} */
    private String type;
    private String dataId;
    private String modelId;
    private String detailDatestamp;
    private NodeData data;
    /**
     * Holds the related Node object rather than its id, so that node's whole content is nested in
     * this node's JSON.
     */
    private Node relative;

    public Node() {
        // Runs before any subclass constructor, which can then overwrite the code with its own.
        this.type = DataReviewNodeTypeEnum.NODE.getCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDetailDatestamp() {
        return detailDatestamp;
    }

    public void setDetailDatestamp(String detailDatestamp) {
        this.detailDatestamp = detailDatestamp;
    }

    public NodeData getData() {
        return data;
    }

    public void setData(NodeData data) {
        this.data = data;
    }

    public Node getRelative() {
        return relative;
    }

    public void setRelative(Node relative) {
        this.relative = relative;
    }

    /**
     * 节点的业务数据
     */
    public static class NodeData {

        /** 业务类型编码，见 {@link kd.fi.pa.enums.DataReviewBusinessTypeEnum} */
        private String typeValue;
        private String measureNumber;
        /** 汇总作为规则输入时，该次规则执行日志（pa_ruleexeclog）的 id */
        private String subExecLogId;
        /** 分摊汇总在追溯路径上产生的明细 id */
        private String trunkDetailDataId;

        public String getTypeValue() {
            return typeValue;
        }

        public void setTypeValue(String typeValue) {
            this.typeValue = typeValue;
        }

        public String getMeasureNumber() {
            return measureNumber;
        }

        public void setMeasureNumber(String measureNumber) {
            this.measureNumber = measureNumber;
        }

        public String getSubExecLogId() {
            return subExecLogId;
        }

        public void setSubExecLogId(String subExecLogId) {
            this.subExecLogId = subExecLogId;
        }

        public String getTrunkDetailDataId() {
            return trunkDetailDataId;
        }

        public void setTrunkDetailDataId(String trunkDetailDataId) {
            this.trunkDetailDataId = trunkDetailDataId;
        }
    }
}
