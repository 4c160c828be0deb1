// Stand-in for the host platform (kd.bos): the ORM filter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.stub.Values;

/**
 * A condition "property cp value" with and/or parts. The property may be a dotted path through
 * references, entries and multi-basedata rows ({@code dimension_entry.dimension.number},
 * {@code sourcedim.fbasedataid}); over rows it holds when any row does. Operators: =, !=, <>,
 * >, >=, <, <=, in, not in, like, not like (% wildcards), is null, is not null. {@code and} and
 * {@code or} add to this filter and return it; the parts are applied left to right, so
 * {@code a.or(b).and(c)} is {@code (a or b) and c}. The filter is evaluated by kd.bos.stub.Query.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** An "and" or "or" part. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The and/or parts, in order. */
    public List<QFilterNest> getNests() {
        return nests;
    }

    /** Adds "and filter" (a copy of it) to this filter and returns this filter. */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter.copy()));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds "or filter" (a copy of it) to this filter and returns this filter. */
    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter.copy()));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    private QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        nests.forEach(n -> c.nests.add(new QFilterNest(n.op, n.filter.copy())));
        return c;
    }

    /** The filter as JSON: {"property","cp","value","nests":[{"op","filter"}]}; dates as {"$date":millis}. */
    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return text == null || text.trim().isEmpty() ? null : fromMap(JSON.parseObject(text));
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("property", property);
        m.put("cp", cp);
        m.put("value", encode(value));
        List<Object> ns = new ArrayList<>();
        for (QFilterNest n : nests) {
            Map<String, Object> nm = new LinkedHashMap<>();
            nm.put("op", n.op);
            nm.put("filter", n.filter.toMap());
            ns.add(nm);
        }
        m.put("nests", ns);
        return m;
    }

    private static Object encode(Object v) {
        if (v instanceof Date || v instanceof java.time.LocalDate || v instanceof java.time.LocalDateTime) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("$date", Values.toDate(v).getTime());
            return d;
        }
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> l.add(encode(x)));
            return l;
        }
        return v;
    }

    private static Object decode(Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).containsKey("$date")) {
            return new Date(((Number) ((Map<?, ?>) v).get("$date")).longValue());
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> l.add(decode(x)));
            return l;
        }
        return v;
    }

    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("property"), (String) m.get("cp"), decode(m.get("value")));
        Object ns = m.get("nests");
        if (ns instanceof List) {
            for (Object o : (List<?>) ns) {
                Map<?, ?> nm = (Map<?, ?>) o;
                f.nests.add(new QFilterNest((String) nm.get("op"), fromMap((Map<String, Object>) nm.get("filter"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value) + ")");
        nests.forEach(n -> s.append(' ').append(n.op.toUpperCase()).append(n.filter.nests.isEmpty() ? " " + n.filter : " (" + n.filter + ")"));
        return s.toString();
    }
}
