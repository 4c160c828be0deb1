// Stand-in for the host platform (kd.bos): collection helpers of the ORM.
package kd.bos.orm.util;

import java.util.Collection;

/** Null-safe collection tests. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
