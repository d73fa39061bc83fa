/*
 * IntentService that checks whether the running app is signed by an expected certificate and turns
 * a set of the app's own components on or off to match. onHandleIntent hashes each signing
 * certificate through verifySignatures; on a match the managed components return to their default
 * state, otherwise they are disabled, an optional process id is killed and an optional
 * PendingIntent is fired. checkComponents runs the same failure path earlier if the settings
 * provider, this service or PirateActivity is missing, disabled or exported. ServiceIntentBuilder
 * assembles the request and calls checkComponents before handing the intent out.
 */
package pirate;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.util.Log;

import app.crypto.AesCipher;
import app.provider.TableProvider;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class PirateService extends IntentService {
	
	/**
	 * The class name prefixes each action and extra key and is passed to the IntentService
	 * constructor.
	 */
	private static final String serviceName = PirateService.class.getName();
	public static final String ACTION_SAY_HI = serviceName + ".SAY_HI_TO_PIRATE",
			EXTRA_FINGERPRINTS = serviceName + ".FINGERPRINTS",
			EXTRA_FINGERPRINTS_ITERATION_COUNT = serviceName + ".FINGERPRINTS_ITERATION_COUNT",
			EXTRA_EXECUTOR = serviceName + ".EXECUTOR",
			EXTRA_KILL_PROCESS = serviceName + ".KILL_PROCESS";

	public static final String EXTRA_MANAGED_COMPONENTS = serviceName + ".MANAGED_COMPONENTS";


	public PirateService() {
		super(serviceName);
	}


	/**
	 * A fresh intent with the say-hi action is filled into the PendingIntent with result code 0; a
	 * null PendingIntent does nothing and a cancelled one is only logged.
	 */
	private static final void sendPendingIntent(Context context, PendingIntent pendingIntent) {
		if (pendingIntent == null) return;
		try {
			pendingIntent.send(context, 0, new Intent(ACTION_SAY_HI));
		} catch(PendingIntent.CanceledException exc) {
			Log.e("UK_633E9B67_0.1.0", exc.getMessage(), exc);
		}
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		// A missing fingerprints extra gives null, which makes verifySignatures return false.
		ArrayList<byte[]> fingerprints = (ArrayList<byte[]>) intent.getSerializableExtra(EXTRA_FINGERPRINTS);
		// A missing iteration count defaults to 1.
		if (verifySignatures(this, fingerprints, intent.getIntExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, 1))) {
			PirateService.setManagedComponentsEnabled(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		} else {
			PirateService.setManagedComponentsEnabled(this, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
				android.os.Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
			}
			PendingIntent executor = intent.getParcelableExtra(EXTRA_EXECUTOR);
			sendPendingIntent(this, executor);
		}
	}


	/**
	 * Returns null for a null array, so setFingerprints(byte[][]) with null removes the extra; a
	 * call with no arguments gives an empty list.
	 */
	public static final <T> ArrayList<T> newArrayList(T...items) {
		if (items == null) return null;
		ArrayList<T> arr = new ArrayList<T>();
		Collections.addAll(arr, items);
		return arr;
	}


	@SuppressWarnings("unchecked")
	private static void setManagedComponentsEnabled(Context context, Intent intent, int newState) {
		// Components are listed as Class objects, each turned into a ComponentName in this
		// package; a null or empty list changes nothing, and DONT_KILL_APP keeps the process alive
		// while states change.
		ArrayList<Class<?>> components = (ArrayList<Class<?>>) intent.getSerializableExtra(EXTRA_MANAGED_COMPONENTS);
		if (components == null || components.isEmpty()) return;
		PackageManager pm = context.getPackageManager();
		for (Class<?> componentClass : components) {
			pm.setComponentEnabledSetting(new ComponentName(context, componentClass), newState, PackageManager.DONT_KILL_APP);
		}
	}


	// The settings provider, this service and the pirate activity must exist, be enabled and not be exported
	public static final void checkComponents(Context context, Intent intent) {
		// A failure here disables the managed components, optionally kills and fires the executor,
		// then returns, so the later checks are skipped; unlike the two checks below, it does not
		// write pirate mode.
		try {
			final ProviderInfo info1 = TableProvider.getProviderInfo(context, UkSettings.class, 0);
			if (info1 == null) {
				throw new Exception("Not found: " + UkSettings.class);
			} else if (!info1.enabled) {
				throw new Exception("Not enabled: " + UkSettings.class);
			} else if (info1.exported) {
				throw new Exception("Exported: " + UkSettings.class);
			}
		} catch(Throwable e) {
			Log.e("UK_633E9B67_0.1.0", e.getMessage(), e);
			PirateService.setManagedComponentsEnabled(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
				android.os.Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
			}
			if (intent.hasExtra(EXTRA_EXECUTOR)) {
				PendingIntent executor = intent.getParcelableExtra(EXTRA_EXECUTOR);
				sendPendingIntent(context, executor);
			}
			return;
		}
		// getServiceInfo throws NameNotFoundException for an unknown component, which the catch
		// handles like any other failed check.
		try {
			final ServiceInfo info2 = context.getPackageManager().getServiceInfo(new ComponentName(context, PirateService.class), 0);
			if (info2 == null) {
				throw new Exception("Not found: " + PirateService.class);
			} else if (!info2.enabled) {
				throw new Exception("Not enabled: " + PirateService.class);
			} else if (info2.exported) {
				throw new Exception("Exported: " + PirateService.class);
			}
		} catch(Throwable e) {
			Log.e("UK_633E9B67_0.1.0", e.getMessage(), e);
			try {
				// Has its own try, so a settings write failure still lets the components be
				// disabled below.
				UkSettings.setPirateMode(context, true);
			} catch(Throwable localException) {
				Log.e("UK_633E9B67_0.1.0", localException.getMessage(), localException);
			}
			PirateService.setManagedComponentsEnabled(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
				android.os.Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
			}
			if (intent.hasExtra(EXTRA_EXECUTOR)) {
				PendingIntent executor = intent.getParcelableExtra(EXTRA_EXECUTOR);
				sendPendingIntent(context, executor);
			}
			return;
		}
		try {
			final ActivityInfo info3 = context.getPackageManager().getActivityInfo(new ComponentName(context, PirateActivity.class), 0);
			if (info3 == null) {
				throw new Exception("Not found: " + PirateActivity.class);
			} else if (!info3.enabled) {
				throw new Exception("Not enabled: " + PirateActivity.class);
			} else if (info3.exported) {
				throw new Exception("Exported: " + PirateActivity.class);
			}
		} catch(Throwable e) {
			Log.e("UK_633E9B67_0.1.0", e.getMessage(), e);
			try {
				UkSettings.setPirateMode(context, true);
			} catch(Throwable localException) {
				Log.e("UK_633E9B67_0.1.0", localException.getMessage(), localException);
			}
			PirateService.setManagedComponentsEnabled(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
			if (intent.hasExtra(EXTRA_KILL_PROCESS)) {
				android.os.Process.killProcess(intent.getIntExtra(EXTRA_KILL_PROCESS, 0));
			}
			if (intent.hasExtra(EXTRA_EXECUTOR)) {
				PendingIntent executor = intent.getParcelableExtra(EXTRA_EXECUTOR);
				sendPendingIntent(context, executor);
			}
			return;
		}
		// Reached only when all three checks pass; the managed components go back to their
		// manifest default.
		PirateService.setManagedComponentsEnabled(context, intent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
	}


	// Hashes each signing certificate and looks for it among the expected fingerprints
	public static final boolean verifySignatures(Context context, Collection<byte[]> fingerprints, int iterationCount) {
		// A null or empty list returns false without changing pirate mode.
		if (fingerprints == null || fingerprints.isEmpty()) return false;
		PackageInfo packageInfo = null;
		try {
			// GET_SIGNATURES fills in the package's signing certificates; a lookup failure also
			// returns false and leaves pirate mode as it was.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch(PackageManager.NameNotFoundException pkgNotFound) {
			Log.e("UK_633E9B67_0.1.0", pkgNotFound.getMessage(), pkgNotFound);
			return false;
		}
		Signature[] signatures;
		if ((signatures = packageInfo.signatures) == null || signatures.length <= 0) {
			return false;
		}
		for (int i = 0; i < signatures.length; i++) {
			byte[] fingerprint;
			try {
				// Each certificate is hashed with SHA-512 through AesCipher.hashBytes using
				// iterationCount; if the algorithm is missing, that certificate is skipped.
				fingerprint = AesCipher.hashBytes("SHA-512", signatures[i].toByteArray(), iterationCount);
			} catch(NoSuchAlgorithmException exc) {
				Log.e("UK_633E9B67_0.1.0", exc.getMessage(), exc);
				continue;
			}
			for (byte[] matchFingerprint : fingerprints) {
				// Any certificate matching any fingerprint is enough: the first match clears
				// pirate mode and returns true, unless saving fails, which returns false.
				if (Arrays.equals(fingerprint, matchFingerprint)) {
					try {
						UkSettings.setPirateMode(context, false);
					} catch(Throwable exc) {
						Log.e("UK_633E9B67_0.1.0", exc.getMessage(), exc);
						return false;
					}
					return true;
				}
			}
		}
		// No certificate matched, so pirate mode is set and false returned.
		try {
			UkSettings.setPirateMode(context, true);
		} catch(Throwable exc) {
			Log.e("UK_633E9B67_0.1.0", exc.getMessage(), exc);
		}
		return false;
	}


	public static class ServiceIntentBuilder extends app.intents.ServiceIntentBuilder {

		/**
		 * Extras that getLaunchIntent requires before building.
		 */
		private static final String[] REQUIRED_EXTRAS = {
			PirateService.EXTRA_FINGERPRINTS
		};


		public ServiceIntentBuilder(Context context) {
			super(context, new Intent(PirateService.ACTION_SAY_HI, null, context, PirateService.class));
		}


		/**
		 * A null PendingIntent removes any earlier executor instead of storing null; the return is
		 * cast to the caller's builder type for chaining.
		 */
		public <T extends ServiceIntentBuilder> T setExecutor(PendingIntent pendingIntent) {
			if (pendingIntent != null) {
				this.getIntent().putExtra(PirateService.EXTRA_EXECUTOR, pendingIntent);
			} else {
				this.getIntent().removeExtra(PirateService.EXTRA_EXECUTOR);
			}
			return (T) this;
		}


		public <T extends ServiceIntentBuilder> T setIterationCount(int iterationCount) {
			this.getIntent().putExtra(EXTRA_FINGERPRINTS_ITERATION_COUNT, iterationCount);
			return (T) this;
		}


		@Override
		public ComponentName startPlainService() {
			try {
				return super.startPlainService();
			} catch(Throwable exc) {
				Log.e("UK_633E9B67_0.1.0", exc.getMessage(), exc);
				UkSettings.setPirateMode(this.getContext(), true);
				PirateService.setManagedComponentsEnabled(this.getContext(), this.getIntent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
				if (this.getIntent().hasExtra(EXTRA_KILL_PROCESS)) {
					android.os.Process.killProcess(this.getIntent().getIntExtra(EXTRA_KILL_PROCESS, 0));
				}
				if (this.getIntent().hasExtra(EXTRA_EXECUTOR)) {
					PendingIntent executor = this.getIntent().getParcelableExtra(EXTRA_EXECUTOR);
					PirateService.sendPendingIntent(this.getContext(), executor);
				}
			}
			return null;
		}


		public <T extends ServiceIntentBuilder> T setFingerprints(ArrayList<byte[]> fingerprints) {
			if (fingerprints != null) {
				this.getIntent().putExtra(PirateService.EXTRA_FINGERPRINTS, fingerprints);
			} else {
				this.getIntent().removeExtra(PirateService.EXTRA_FINGERPRINTS);
			}
			return (T) this;
		}


		public <T extends ServiceIntentBuilder> T setFingerprints(byte[][] fingerprints) {
			setFingerprints(PirateService.newArrayList(fingerprints));
			return (T) this;
		}


		/**
		 * Boxed so that null clears the extra; a value is stored as a primitive int, which
		 * onHandleIntent reads with getIntExtra.
		 */
		public <T extends ServiceIntentBuilder> T setKillProcess(Integer processId) {
			if (processId == null) {
				this.getIntent().removeExtra(PirateService.EXTRA_KILL_PROCESS);
			} else {
				this.getIntent().putExtra(PirateService.EXTRA_KILL_PROCESS, processId.intValue());
			}
			return (T) this;
		}


		@Override
		public Intent getLaunchIntent() {
			for (String extra : REQUIRED_EXTRAS) {
				if (!this.getIntent().hasExtra(extra)) {
					throw new IllegalArgumentException("Missing required extra: " + extra);
				}
			}
			PirateService.checkComponents(this.getContext(), this.getIntent());
			return super.getLaunchIntent();
		}

	}

}
