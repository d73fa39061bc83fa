/*
 * Holds fixed string resource ids for the HTML info message shown by PirateActivity and for a
 * second text message.
 */
package pirate;

@SuppressWarnings("SpellCheckingInspection")
public final class StringResources {

    public static final int uk_633e9b67__html__msg_pirate_info;
    public static final int uk_633e9b67__text__oops = 2131755159;


    static {
        uk_633e9b67__html__msg_pirate_info = 2131755158;
    }

}
