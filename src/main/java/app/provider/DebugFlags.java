/*
 * Holds one process-wide switch; while it is set, the table provider logs each operation it
 * handles.
 */
package app.provider;

/**
 * Provides some debug facilities like global debug flag.
 */
public final class DebugFlags {

    public static boolean debug;

}
