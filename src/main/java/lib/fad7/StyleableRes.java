package lib.fad7;

/**
 * AppCompat styleables read by ToolbarHelper.
 */
public final class StyleableRes {

    public static final int[] AppCompatTheme = androidx.appcompat.R.styleable.AppCompatTheme;
    public static final int[] ActionBar = androidx.appcompat.R.styleable.ActionBar;
    public static final int AppCompatTheme_actionBarTheme = androidx.appcompat.R.styleable.AppCompatTheme_actionBarTheme;
    public static final int ActionBar_background = androidx.appcompat.R.styleable.ActionBar_background;
    public static final int ActionBar_titleTextStyle = androidx.appcompat.R.styleable.ActionBar_titleTextStyle;
    public static final int ActionBar_subtitleTextStyle = androidx.appcompat.R.styleable.ActionBar_subtitleTextStyle;
    public static final int ActionBar_popupTheme = androidx.appcompat.R.styleable.ActionBar_popupTheme;

    private StyleableRes() {
    }
}
