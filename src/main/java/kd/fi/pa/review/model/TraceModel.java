/*
 * Collects nodes and edges in insertion order and turns them into JSON with fastjson, which reads
 * the two lists through getNodes and getEdges. Both lists only grow: nothing removes or
 * deduplicates entries, so adding the same node twice writes it twice.
 */
package kd.fi.pa.review.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 数据追溯图：节点和边，输出为 {"nodes":[...],"edges":[...]}
 */
public class TraceModel {

    private final List<Node> nodes = new ArrayList<>(16);
    private final List<NodeEdge> edges = new ArrayList<>(16);

    public void addNode(Node node) {
        nodes.add(node);
    }

    public void addEdge(NodeEdge edge) {
        edges.add(edge);
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public List<NodeEdge> getEdges() {
        return edges;
    }

    /**
     * @return 图的 JSON 字符串；同一节点多处出现时各自完整输出，不用引用
     */
    public String toData() {
        return JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect);
    }
}
