// Stand-in for the host platform (kd.bos): a column of the common (quick) filter of a list.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
