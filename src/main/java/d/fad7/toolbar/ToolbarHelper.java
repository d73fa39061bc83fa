/*
 * Inflates a toolbar layout and can style it like the theme's action bar. When styling is on,
 * inflateToolbar wraps the context in the theme's actionBarTheme, inflates without a parent,
 * requires the toolbar id to be present, and then passes the same wrapped context to
 * applyActionBarStyle. The result is a two-element array: the root view first, then the toolbar.
 */
package d.fad7.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.fragments.R;

import app.provider.codes.ViewFinder;

public final class ToolbarHelper {
	public static View[] inflateToolbar(Context context, int toolbarLayoutRes, int toolbarResId, boolean applyStyle) {
		if (applyStyle) {
			// A resource id of 0 means the theme sets no actionBarTheme, and the original context
			// is kept.
			TypedArray array = context.obtainStyledAttributes(null, R.styleable.AppCompatTheme, R.attr.theme, 0);
			try {
				int actionBarTheme = array.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
				if (actionBarTheme != 0) {
					context = new ContextThemeWrapper(context, actionBarTheme);
				}
			} finally {
				array.recycle();
			}
		}
		// With no parent, the root's layout attributes are not applied; the caller attaches the
		// returned view.
		View view = LayoutInflater.from(context).inflate(toolbarLayoutRes, null);
		Toolbar toolbar = ViewFinder.findView(view, toolbarResId);
		// The error message names the missing id through its resource name.
		if (toolbar == null) {
			throw new IllegalArgumentException(
					String.format("Cannot find '%s' from your toolbar layout",
							context.getResources().getResourceName(toolbarResId)));
		}
		if (applyStyle) {
			applyActionBarStyle(context, toolbar);
		}
		return new View[] { view, toolbar };
	}

	public static Toolbar applyActionBarStyle(Context context, Toolbar toolbar) {
		// Copies the theme's action bar style onto the toolbar. The title and subtitle style ids
		// go to setTitleTextAppearance and setSubtitleTextAppearance. Attributes that resolve to 0 are left untouched.
		TypedArray array =
				context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
		try {
			final int background = array.getResourceId(R.styleable.ActionBar_background, 0);
			if (background != 0) {
				toolbar.setBackgroundResource(background);
			}

			final int titleTextStyle = array.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
			if (titleTextStyle != 0) {
				toolbar.setTitleTextAppearance(context, titleTextStyle);
			}

			final int subtitleTextStyle = array.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
			if (subtitleTextStyle != 0) {
				toolbar.setSubtitleTextAppearance(context, subtitleTextStyle);
			}

			final int popupTheme = array.getResourceId(R.styleable.ActionBar_popupTheme, 0);
			if (popupTheme != 0) {
				toolbar.setPopupTheme(popupTheme);
			}

		} finally {
			// Recycling in finally returns the TypedArray even when one of the setters throws.
			array.recycle();
		}
		return toolbar;
	}
}
