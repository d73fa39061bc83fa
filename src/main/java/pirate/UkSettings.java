/*
 * Settings provider that stores the pirate-mode flag under the key "security.pirate_mode" in its
 * own database file. isPirateMode returns false when the flag is unset but true when the read
 * throws; setPirateMode writes the flag and only logs failures.
 */
package pirate;

import android.content.Context;
import android.util.Log;

import d.sp.simplesettings.SimpleSettingsProvider;

public class UkSettings extends SimpleSettingsProvider {

	public static boolean isPirateMode(Context context) {
		try {
			return SimpleSettingsProvider.Settings.getBoolean2(context, UkSettings.class, "security.pirate_mode", false);
		} catch(Throwable e) {
			Log.e("UK_633E9B67_0.1.0", e.getMessage(), e);
			return true;
		}
	}


	public static void setPirateMode(Context context, boolean isPirate) {
		try {
			SimpleSettingsProvider.Settings.putValue(context, UkSettings.class, "security.pirate_mode", Boolean.valueOf(isPirate));
		} catch(Throwable e) {
			Log.e("UK_633E9B67_0.1.0", e.getMessage(), e);
		}
	}


	@Override
	protected String getDatabaseFileName() {
		return "uyen-kha.settings.9bb14fb9-a92d-497e-8147-7cc41bdd8305";
	}

}
