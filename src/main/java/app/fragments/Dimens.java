package app.fragments;

/**
 * Dimensions that ActivityWithFragments and DialogBuilder read.
 */
public final class Dimens {

    public static final int fad7_f5f48ccd__activity_horizontal_margin = R.dimen.fad7_f5f48ccd__activity_horizontal_margin;
    public static final int fad7_f5f48ccd__activity_vertical_margin = R.dimen.fad7_f5f48ccd__activity_vertical_margin;
    public static final int fad7_f5f48ccd__fixed_dialog_width = R.dimen.fad7_f5f48ccd__fixed_dialog_width;
    public static final int fad7_f5f48ccd__fixed_dialog_height = R.dimen.fad7_f5f48ccd__fixed_dialog_height;

    private Dimens() {
    }
}
