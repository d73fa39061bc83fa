/*
 * Caches each icon's Drawable.ConstantState in a process-wide SparseArray keyed by drawable
 * resource id. On a hit, loadImage builds a new drawable from the cached state. On a miss it loads
 * the resource, caches its state if it has one, and runs the callback. release() empties the cache
 * for every caller at once.
 */
package about;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Loads the app icons of the about list, keeping each loaded icon until {@link #release()}.
 */
public final class ImageLoader {

  /**
   * Static, so it outlives any one view or screen; every read, write and clear locks on this same
   * object.
   */
  private static final SparseArray<Drawable.ConstantState> LOADED = new SparseArray<>();

  private ImageLoader() {}// Constructor

  /**
   * Sets the icon into the view. The callback runs after an icon was loaded; an icon already
   * loaded is set again without it, so a callback that refreshes the row does not loop.
   */
  public static void loadImage(@DrawableRes int iconRes, @NonNull ImageView imageView,
                               @NonNull Runnable onLoaded) {
    final Drawable.ConstantState state;
    // The lock covers the lookup only, not the later load and put, so two threads missing the same
    // id at once both load it and the second put replaces the first.
    synchronized (LOADED) {
      state = LOADED.get(iconRes);
    }
    if (state != null) {
      // The view's own Resources are passed, so the new drawable is built for that view's
      // configuration.
      imageView.setImageDrawable(state.newDrawable(imageView.getResources()));
      return;
    }

    final Drawable drawable = ContextCompat.getDrawable(imageView.getContext(), iconRes);
    imageView.setImageDrawable(drawable);
    // A drawable with no constant state is never cached, so it is loaded and the callback runs on
    // every call.
    if (drawable != null && drawable.getConstantState() != null) {
      synchronized (LOADED) {
        LOADED.put(iconRes, drawable.getConstantState());
      }
    }
    onLoaded.run();
  }

  /** Drops the loaded icons. */
  public static void release() {
    synchronized (LOADED) {
      LOADED.clear();
    }
  }
}
