// Stand-in for the host platform (kd.bos): evaluates ORM filters and builds query rows in memory.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Filters and flat query rows over the store. A path is followed through references; through
 * entry or multi-basedata rows it yields one value per row, and a condition holds when any value
 * meets it (so "not in" over rows: some row is not in the list). A query that selects fields of
 * a top-level entry or multi-basedata field gives one row per row of it (a cross product when several are selected, one row with nulls when it is empty);
 * the filters then see only that row of the collection. A selected basedata field gives its id
 * (0 when empty), a multilingual field its text.
 */
public final class Query {
    private Query() {
    }

    /** Whether the record meets every filter; ctx fixes the row of a collection path. */
    public static boolean matches(DynamicObject rec, QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(rec, f, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject rec, QFilter f, Map<String, DynamicObject> ctx) {
        boolean r = test(values(rec, f.getProperty(), ctx, false), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests()) {
            boolean m = matches(rec, n.getFilter(), ctx);
            r = "or".equalsIgnoreCase(n.getOp()) ? r || m : r && m;
        }
        return r;
    }

    private static boolean test(List<Object> actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        boolean negate = op.equals("!=") || op.equals("<>") || op.startsWith("not ") || op.equals("is not null");
        for (Object a : actual) {
            if (test1(a, op, expected) != negate) {
                return true;
            }
        }
        return false;
    }

    /** The positive form of the operator (negated ones are tested as their opposite). */
    private static boolean test1(Object a, String op, Object e) {
        switch (op) {
            case "=": case "!=": case "<>":
                return Values.eq(a, e);
            case ">": return a != null && e != null && Values.compare(a, e) > 0;
            case ">=": return a != null && e != null && Values.compare(a, e) >= 0;
            case "<": return a != null && e != null && Values.compare(a, e) < 0;
            case "<=": return a != null && e != null && Values.compare(a, e) <= 0;
            case "in": case "not in":
                for (Object x : items(e)) {
                    if (Values.eq(a, x)) {
                        return true;
                    }
                }
                return false;
            case "like": case "not like":
                return a != null && e != null && Pattern.compile(Pattern.quote(e.toString()).replace("%", "\\E.*\\Q"),
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(a.toString()).matches();
            case "is null": case "is not null":
                return a == null || a.toString().isEmpty();
            default:
                throw new KDBizException("Unsupported filter operator: " + op);
        }
    }

    private static Collection<?> items(Object e) {
        if (e instanceof Collection) {
            return (Collection<?>) e;
        }
        if (e instanceof Object[]) {
            return Arrays.asList((Object[]) e);
        }
        return e == null ? Collections.emptyList() : Collections.singletonList(e);
    }

    /** The values at a path (at least one: null when nothing is there). */
    static List<Object> values(DynamicObject rec, String path, Map<String, DynamicObject> ctx, boolean forSelect) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            out.add(path);
            return out;
        }
        collect(rec, path.split("\\."), 0, "", ctx, forSelect, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(DynamicObject o, String[] seg, int i, String prefix, Map<String, DynamicObject> ctx,
            boolean forSelect, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        String key = seg[i];
        String path = prefix.isEmpty() ? key : prefix + "." + key;
        boolean last = i == seg.length - 1;
        DynamicProperty p = o.getDataEntityType().getProperty(key);
        if (last && p instanceof BasedataProp) {
            Object id = o.get(key + "_id");
            out.add(Values.isEmptyId(id) ? (forSelect ? (Object) 0L : null) : id);
            return;
        }
        Object v = o.get(key);
        if (v instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = (DynamicObjectCollection) v;
            if (ctx != null && ctx.containsKey(path.toLowerCase())) {
                DynamicObject row = ctx.get(path.toLowerCase());
                rows = row == null ? Collections.emptyList() : Collections.singletonList(row);
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid_id") : row.getPkValue());
                } else {
                    collect(row, seg, i + 1, path, ctx, forSelect, out);
                }
            }
        } else if (last) {
            out.add(v instanceof LocaleString ? v.toString() : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, seg, i + 1, path, ctx, forSelect, out);
        } else if (v == null && p instanceof BasedataProp && "id".equalsIgnoreCase(seg[i + 1]) && i + 2 == seg.length) {
            Object id = o.get(key + "_id");
            out.add(Values.isEmptyId(id) ? (forSelect ? (Object) 0L : null) : id);
        } else {
            out.add(null);
        }
    }

    /**
     * Flat rows of the entity: one per record (or per selected collection row) that meets the
     * filters, keyed by the select items as written ("path" or "path as alias"), sorted by
     * orderBy ("a, b desc") and cut to top (top below 1 means all).
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Metadata.get(entity);
        List<String[]> sel = new ArrayList<>();
        List<String> colls = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String item : fields.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] pa = item.trim().split("(?i)\\s+as\\s+");
            String[] s = {pa[0].trim(), pa.length > 1 ? pa[1].trim() : pa[0].trim()};
            sel.add(s);
            rowType.addProperty(new DynamicProperty(s[1], "object"));
            String head = s[0].split("\\.")[0].toLowerCase();
            DynamicProperty p = type.getProperty(head);
            if ((p instanceof EntryProp || p instanceof MulBasedataProp) && !colls.contains(head)) {
                colls.add(head);
            }
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject rec : DataStore.records(entity)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String c : colls) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                DynamicObjectCollection rows = rec.getDynamicObjectCollection(c);
                for (Map<String, DynamicObject> m : combos) {
                    for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                        Map<String, DynamicObject> n = new HashMap<>(m);
                        n.put(c, row);
                        next.add(n);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> ctx : combos) {
                if (matches(rec, filters, ctx)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] s : sel) {
                        row.set(s[1], values(rec, s[0], ctx, true).get(0));
                    }
                    hits.add(new Object[] {row, rec, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> keys = new ArrayList<>();
            for (String o : orderBy.split(",")) {
                String[] k = o.trim().split("\\s+");
                keys.add(new String[] {k[0], k.length > 1 ? k[1].toLowerCase() : "asc"});
            }
            hits.sort((x, y) -> {
                for (String[] k : keys) {
                    int c = Values.compare(orderValue(x, k[0], sel), orderValue(y, k[0], sel));
                    if (c != 0) {
                        return "desc".equals(k[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] h : hits) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) h[0]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object orderValue(Object[] hit, String key, List<String[]> sel) {
        for (String[] s : sel) {
            if (s[1].equalsIgnoreCase(key)) {
                return ((DynamicObject) hit[0]).get(s[1]);
            }
        }
        return values((DynamicObject) hit[1], key, (Map<String, DynamicObject>) hit[2], true).get(0);
    }
}
