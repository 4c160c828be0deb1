// Stand-in for the host platform (kd.bos): a column of a filter scheme of a list.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
