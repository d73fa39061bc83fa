package app.fragments;

/**
 * Ids in ActivityWithFragments' root and toolbar layouts.
 */
public final class Ids {

    public static final int fad7_f5f48ccd__root = R.id.fad7_f5f48ccd__root;
    public static final int fad7_f5f48ccd__fragment = R.id.fad7_f5f48ccd__fragment;
    public static final int fad7_f5f48ccd__toolbar_container = R.id.fad7_f5f48ccd__toolbar_container;
    public static final int fad7_f5f48ccd__toolbar = R.id.fad7_f5f48ccd__toolbar;

    private Ids() {
    }
}
