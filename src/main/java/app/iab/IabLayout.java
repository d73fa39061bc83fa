/*
 * Holds integer layout identifiers; IabActivity passes the first one to setContentView.
 */
package app.iab;

public final class IabLayout {

  public static final int iab_ca6d0d5f__activity__iab = 2131427390;

  public static final int iab_ca6d0d5f__activity__iab__progress_bar = 2131427391;

}
