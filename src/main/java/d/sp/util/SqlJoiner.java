/*
 * Joins SQL fragments with single spaces using each item's string form, with no quoting or
 * escaping.
 */
package d.sp.util;

import android.text.TextUtils;

/**
 * Builds SQL from its words.
 */
public final class SqlJoiner {

    /**
     * @return the items' string forms, separated by single spaces.
     */
    public static String join(Object[] items) {
        return (TextUtils.join(" ", items));
    }

}
