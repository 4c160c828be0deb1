// Stand-in for the host platform (kd.bos): value conversion and comparison used by the data layer.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Conversions between boxed types, and the comparison used by filters and order by: numbers of
 * any boxed type (and numeric strings) compare by value, dates by time (Date, LocalDate,
 * LocalDateTime), booleans as 1/0, a record by its id, a multilingual text by its text.
 */
public final class Values {
    private Values() {
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v != null) {
            String s = v.toString().trim();
            if (!s.isEmpty()) {
                return new BigDecimal(s).longValue();
            }
        }
        return null;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** A Date from a Date, LocalDate, LocalDateTime, millis, or "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }

    /** Whether a pk means "no record": null, 0 or "". */
    public static boolean isEmptyId(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0 || "".equals(pk);
    }

    /** A store key for a pk: integral numbers (and digit strings) as Long, others as given. */
    public static Object normId(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime) {
            return BigDecimal.valueOf(toDate(v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v == null ? null : v.toString();
    }

    private static BigDecimal num(Object s, boolean otherIsDate) {
        String t = s.toString().trim();
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return "true".equalsIgnoreCase(t) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            if (otherIsDate && t.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                return BigDecimal.valueOf(toDate(t).getTime());
            }
            return null;
        }
    }

    /** Compares two values (see the class comment); nulls first. */
    public static int compare(Object a, Object b) {
        boolean aDate = a instanceof Date || a instanceof LocalDate || a instanceof LocalDateTime;
        boolean bDate = b instanceof Date || b instanceof LocalDate || b instanceof LocalDateTime;
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal && y instanceof String) {
            BigDecimal n = num(y, aDate);
            if (n != null) {
                return ((BigDecimal) x).compareTo(n);
            }
        } else if (y instanceof BigDecimal && x instanceof String) {
            BigDecimal n = num(x, bDate);
            if (n != null) {
                return n.compareTo((BigDecimal) y);
            }
        } else if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return x.toString().compareTo(y.toString());
    }

    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }
}
