package app.fragments;

/**
 * Layouts that ActivityWithFragments inflates.
 */
public final class Layouts {

    public static final int fad7_f5f48ccd__activity__with_fragments = R.layout.fad7_f5f48ccd__activity__with_fragments;
    public static final int fad7_f5f48ccd__toolbar = R.layout.fad7_f5f48ccd__toolbar;

    private Layouts() {
    }
}
