/*
 * Immutable pair of strings, source and target, fixed in the constructor and exposed through
 * getters so JSON output shows both.
 */
package kd.fi.pa.review.model;

/**
 * 数据追溯图的边，方向与数据流向一致
 */
public class NodeEdge {

    private final String source;
    private final String target;

    public NodeEdge(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}
