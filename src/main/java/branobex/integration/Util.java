/*
 * A null collection counts as empty, the same as one with no elements.
 */
package branobex.integration;

import java.util.Collection;

public class Util {

    public static boolean isEmpty(Collection c) {
        return (c == null || c.isEmpty());
    }
}
