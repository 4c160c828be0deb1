// Stand-in for the host platform (kd.bos): collection helpers.
package kd.bos.util;

import java.util.Collection;

/** Null-safe collection tests. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
