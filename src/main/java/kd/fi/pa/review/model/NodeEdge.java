package kd.fi.pa.review.model;

/**
 * 数据追溯图的边，方向与数据流向一致
 */
public class NodeEdge {

    private String source;
    private String target;

    public NodeEdge() {
    }

    public NodeEdge(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
