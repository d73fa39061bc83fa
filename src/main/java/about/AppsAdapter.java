/*
 * Lists a fixed set of apps in a RecyclerView, each row showing an icon, a title and an HTML
 * description, and opening that app's store page when tapped. The constructor filters the static
 * APPS table once into the apps list, which then drives row count, binding and item IDs. Icons
 * load through ImageLoader, whose completion callback posts a refresh of the affected row on the
 * recycler view.
 */
package about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import app.provider.codes.ResourceUtils;
import app.provider.codes.ViewFinder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

  public static final class AppInfo implements Serializable {

    /** Package name. */
    public final String packageName;

    public final String title;

    @DrawableRes
    public final int iconRes;

    @StringRes
    public final int descriptionRes;

    public AppInfo(String packageName, String title,
                   @DrawableRes int iconRes, @StringRes int descriptionRes) {
      this.packageName = packageName;
      this.title = title;
      this.iconRes = iconRes;
      this.descriptionRes = descriptionRes;
    }
  }// AppInfo

  /**
   * Source table; surviving entries appear in this order.
   */
  private static final AppInfo[] APPS = {
    new AppInfo("com.example.apksigner", "apk-signer",
                R.drawable.about__app_icon__apk_signer,
                R.string.about__html__app_details__apk_signer),
    new AppInfo("example.jr.spy", "Jr. Spy",
                R.drawable.about__app_icon__jr_spy,
                R.string.about__html__app_details__jr_spy),
    new AppInfo("example.dgtv", "Dgtv",
                R.drawable.about__app_icon__dgtv,
                R.string.about__html__app_details__dgtv),
    new AppInfo("com.example.chargepluswifi", "Charge+WiFi",
                R.drawable.about__app_icon__charge_plus_wifi,
                R.string.about__html__app_details__charge_plus_wifi),
    new AppInfo("studio.metronome", "Some Metronome",
                R.drawable.about__app_icon__rxe__metronome,
                R.string.about__html__app_details__rxe__metronome),
  };// APPS

  private final Context context;
  private final RecyclerView recyclerView;
  private final List<AppInfo> apps;

  public AppsAdapter(Context context, RecyclerView recyclerView) {
    this.context = context;
    this.recyclerView = recyclerView;

    // Skips this app itself, and the "studio." apps if the network country is Uruguay.

    apps = new ArrayList<>(APPS.length);
    // The country is read once per adapter; a null or failed lookup counts as not Uruguay.
    final boolean inUruguay = isInUruguay(context);
    final String packageName = context.getPackageName();
    for (final AppInfo app : APPS) {
      // Example: running as "example.dgtv" with country "uy" drops Dgtv (own package) and Some
      // Metronome ("studio." prefix), leaving apk-signer, Jr. Spy and Charge+WiFi as three rows.
      if (!TextUtils.equals(packageName, app.packageName)
          && (!inUruguay || !app.packageName.startsWith("studio."))) {
        apps.add(app);
      }
    }

    // IDs are plain positions (see getItemId), which stay stable because apps is only filled here.
    setHasStableIds(true);
  }// Constructor

  @Nullable
  private static String getCountryIso(@NonNull Context context) {
    // Any Throwable, including a cast or a null TelephonyManager failing, is caught and turned
    // into null.
    try {
      TelephonyManager tm =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      final String countryIso = tm.getNetworkCountryIso();
      if (LogConfig.ENABLED)
        Log.i("about::0.10.0",
              "AdapterOfDetails -> TelephonyManager::getNetworkCountryIso() -> " + countryIso);
      // Trimming keeps surrounding whitespace from breaking the "uy" comparison.
      return countryIso != null ? countryIso.trim() : null;
    } catch (Throwable t) {
      if (LogConfig.ENABLED) Log.e("about::0.10.0", t.getMessage(), t);
      return null;
    }
  }

  private static boolean isInUruguay(@NonNull Context context) {
    // equalsIgnoreCase returns false for a null argument, so an unknown country filters nothing.
    return "uy".equalsIgnoreCase(getCountryIso(context));
  }

  @Override
  public final int getItemCount() {
    return apps.size();
  }

  @Override
  public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because the RecyclerView attaches the row itself.
    return new AppViewHolder(LayoutInflater.from(parent.getContext())
                                           .inflate(R.layout.about__adapter__of_details__list_item__detail,
                                                    parent, false));
  }

  @Override
  public void onBindViewHolder(AppViewHolder holder, int i) {
    final AppInfo app = apps.get(i);
    // The callback posts the change notification to the recycler view's queue, using the holder's
    // position at run time rather than the bound index.
    ImageLoader.loadImage(app.iconRes, holder.iconView,
                          () -> recyclerView.post(() -> notifyItemChanged(holder.getAdapterPosition())));
    holder.nameView.setText(app.title);
    holder.detailsView.setText(ResourceUtils.getHtmlString(context, app.descriptionRes));

    // The listener is reset on every bind, so a recycled row opens the store page of the app it
    // now shows.
    holder.itemView.setOnClickListener(v -> {
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(
          Uri.parse("https://play.google.com/store/apps/details?id=" + app.packageName)));
      } catch (Throwable t) {
        // This error is logged even when LogConfig.ENABLED is false.
        Log.e("about::0.10.0", t.getMessage(), t);
      }
    });
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  protected static final class AppViewHolder extends RecyclerView.ViewHolder {

    private ImageView iconView;
    private TextView nameView, detailsView;

    private AppViewHolder(View itemView) {
      super(itemView);
      iconView = ViewFinder.findView(itemView, R.id.about__img__app_icon);
      nameView = ViewFinder.findView(itemView, R.id.about__text__app_name);
      detailsView = ViewFinder.findView(itemView, R.id.about__text__details);
    }// Constructor
  }// AppViewHolder
}
