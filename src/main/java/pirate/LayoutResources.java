/*
 * Holds the layout resource id that PirateActivity passes to setContentView.
 */
package pirate;

@SuppressWarnings("SpellCheckingInspection")
public final class LayoutResources {

    public static final int uk_633e9b67__activity__pirate;


    static {
        uk_633e9b67__activity__pirate = 2131427442;
    }

}
