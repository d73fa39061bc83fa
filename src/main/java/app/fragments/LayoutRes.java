package app.fragments;

/**
 * Fragment layouts of the library.
 */
public final class LayoutRes {

    public static final int fad7_f5f48ccd__fragment__recycler_view = R.layout.fad7_f5f48ccd__fragment__recycler_view;
    public static final int fad7_f5f48ccd__fragment__recycler_view__wrap_content_height = R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
    public static final int fad7_f5f48ccd__fragment__web_view = R.layout.fad7_f5f48ccd__fragment__web_view;

    private LayoutRes() {
    }
}
