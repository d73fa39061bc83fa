package app.fragments;

/**
 * Strings that ActivityWithFragments shows.
 */
public final class Strings {

    public static final int fad7_f5f48ccd__text__permissions_details = R.string.fad7_f5f48ccd__text__permissions_details;

    private Strings() {
    }
}
