/*
 * Emptiness checks for collections and maps that count null the same as empty, so callers need no
 * separate null test.
 */
package kd.wtc.wtbs.common.util;

import java.util.Collection;
import java.util.Map;

public class WTCCollections {

    private WTCCollections() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
