// Stand-in for the host platform (kd.bos): object helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** Emptiness of any value. */
public class ObjectUtils {
    /** True for null, "", an empty collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
