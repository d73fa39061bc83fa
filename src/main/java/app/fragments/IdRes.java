package app.fragments;

/**
 * Ids of the fragment layouts that RecyclerFragment and WebViewFragment look up.
 */
public final class IdRes {

    public static final int fad7_f5f48ccd__fragment__recycler_view__content = R.id.fad7_f5f48ccd__fragment__recycler_view__content;
    public static final int fad7_f5f48ccd__fragment__recycler_view__recycler = R.id.fad7_f5f48ccd__fragment__recycler_view__recycler;
    public static final int fad7_f5f48ccd__fragment__recycler_view__text__message = R.id.fad7_f5f48ccd__fragment__recycler_view__text__message;
    public static final int fad7_f5f48ccd__fragment__recycler_view__progress_bar = R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar;
    public static final int fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message = R.id.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message;
    public static final int fad7_f5f48ccd__web = R.id.fad7_f5f48ccd__web;
    public static final int fad7_f5f48ccd__progress_bar = R.id.fad7_f5f48ccd__progress_bar;

    private IdRes() {
    }
}
