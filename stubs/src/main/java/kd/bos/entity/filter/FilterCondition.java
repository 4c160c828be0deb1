// Stand-in for the host platform (kd.bos): a condition built in the filter (expression) editor.
package kd.bos.entity.filter;

/** Read back from the editor's JSON; {@code filter} is the condition's text. */
public class FilterCondition {

    private String filter;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
