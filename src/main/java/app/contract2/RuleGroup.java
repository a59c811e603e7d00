/*
 * Holds a helper that wraps exactly six objects, nulls included, in an unmodifiable fixed-size
 * list.
 */
package app.contract2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class RuleGroup
{
    public static List listOf(Object r1, Object r2, Object r3, Object r4, Object r5, Object r6)
    {
        return Collections.unmodifiableList(Arrays.asList(r1, r2, r3, r4, r5, r6));
    }
}
