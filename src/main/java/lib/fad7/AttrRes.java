package lib.fad7;

/**
 * AppCompat theme attributes read by ToolbarHelper and WebViewFragment.
 */
public final class AttrRes {

    public static final int theme = androidx.appcompat.R.attr.theme;
    public static final int actionBarStyle = androidx.appcompat.R.attr.actionBarStyle;
    public static final int colorAccent = androidx.appcompat.R.attr.colorAccent;

    private AttrRes() {
    }
}
