// Stand-in for the host platform (kd.bos): array helpers.
package kd.bos.dataentity.utils;

/** Null-safe array tests. */
public class ArrayUtils {
    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean contains(int[] a, int v) {
        if (a != null) {
            for (int x : a) {
                if (x == v) {
                    return true;
                }
            }
        }
        return false;
    }
}
