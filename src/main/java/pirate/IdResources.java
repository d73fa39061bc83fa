/*
 * Holds the view id of the info text view that PirateActivity looks up, set in a static block.
 */
package pirate;

public final class IdResources {

    public static final int uk_633e9b67__text__info;


    static {
        uk_633e9b67__text__info = 2131231041;
    }

}
