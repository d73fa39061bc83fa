/*
 * Shows the about screen as a list fragment: it inflates its own layout, recolors the info text
 * only when the configured color is not fully transparent, and fills its recycler view with an
 * AppsAdapter. On view teardown, ImageLoader is released before the superclass destroys the view.
 */
package about;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.provider.codes.ResourceUtils;
import app.provider.codes.ViewFinder;

import d.fad7.fragment.RecyclerFragment;

public final class AboutFragment extends RecyclerFragment {

  public AboutFragment() {}// Constructor

  @LayoutRes
  @Override
  protected int getLayoutResource() {
    return R.layout.about__fragment__about;
  }

  @Override
  public void onDestroyView() {
    ImageLoader.release();
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final Context context = requireContext();

    int color = ResourceUtils.getColor(context, R.color.about__fragment__about__text__info__foreground);
    // When the resource color has alpha 0, the text keeps whatever color the layout gives it.
    if (Color.alpha(color) > 0) {
      ((TextView) ViewFinder.findView(view, R.id.about__text__info)).setTextColor(color);
    }

    setAdapter(new AppsAdapter(context, getRecyclerView()));
  }
}
