/*
 * T is inferred from the caller's assignment, so results need no explicit cast. A mismatched type
 * fails at the assignment.
 */
package app.provider.codes;

import android.app.Activity;
import android.view.View;

/**
 * Typed view lookup helpers
 */
public final class ViewFinder {
    public static <T extends View> T findView(View parent, int id) {
        return (parent.findViewById(id));
    }

    public static <T extends View> T findView(Activity parent, int id) {
        return (parent.findViewById(id));
    }
}
