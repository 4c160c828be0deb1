// Stand-in for the host platform (kd.bos): the ORM filter's compare operators.
package kd.bos.orm.query;

/** Compare operators for {@link QFilter}. */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String is_notnull = "is not null";

    private QCP() {
    }
}
