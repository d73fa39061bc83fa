/*
 * Global switch; when true, ActivityWithFragments logs its dialog-fragment setup.
 */
package app.fragments;

public final class DebugConfig {
    public static boolean enabled;
}
