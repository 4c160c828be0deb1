// Stand-in for the host platform (kd.bos): string helpers.
package kd.bos.dataentity.utils;

/** Null-safe string tests. Blank means null or only white space (any value by its text). */
public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }
}
