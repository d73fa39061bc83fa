/*
 * Installs MultiDex as soon as the base context is attached, then initializes the Mobile Ads SDK
 * once when the application process is created.
 */
package app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;

@SuppressWarnings("WeakerAccess")
public final class App extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(getApplicationContext());
    }

}
