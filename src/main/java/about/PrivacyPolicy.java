package about;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.provider.codes.ResourceUtils;

import d.fad7.fragment.WebViewFragment;

/** The privacy policies. */
public enum PrivacyPolicy {

  BISON(R.string.about__fmt__html__privacy_policy, "contact@developer.example"),
  RXE(R.string.about__rxe__fmt__html__privacy_policy, "support@studio.example");

  @StringRes
  private final int policyResId;
  public final String email;

  PrivacyPolicy(@StringRes int policyResId, String email) {
    this.policyResId = policyResId;
    this.email = email;
  }// Constructor

  /**
   * Fills the [[email]], [[text-color]] and [[link-text-color]] placeholders. replaceAll treats
   * "$" and "\" in replacements specially, so values must avoid them. Colors lose alpha:
   * 0xFF336699 becomes "#336699".
   */
  public String getPolicyText(@NonNull Context context) {
    // Get theme colors.
    final int textColor = ResourceUtils.getThemeColorOr(context,
                                                        android.R.attr.textColorPrimary,
                                                        Color.BLACK);
    // Black is used when the theme does not define the attribute.
    final int linkTextColor = ResourceUtils.getThemeColorOr(context, R.attr.colorAccent,
                                                            Color.BLACK);

    return context.getString(policyResId)
                  .replaceAll("\\[\\[email\\]\\]", email)
                  .replaceAll("\\[\\[text-color\\]\\]",
                              String.format("#%02x%02x%02x", Color.red(textColor),
                                            Color.green(textColor), Color.blue(textColor)))
                  .replaceAll("\\[\\[link-text-color\\]\\]",
                              String.format("#%02x%02x%02x", Color.red(linkTextColor),
                                            Color.green(linkTextColor), Color.blue(linkTextColor)));
  }

  /**
   * Creates a new instance of {@link WebViewFragment} then calls
   * {@link #addWebViewArguments(Context, Bundle)}.
   *
   * @param context
   *     used to get stuff.
   */
  @NonNull
  public WebViewFragment createFragment(@NonNull Context context) {
    final WebViewFragment fragment = new WebViewFragment();
    addWebViewArguments(context, fragment.getArguments());
    return fragment;
  }

  /**
   * Adds some essential info to target {@link Bundle} object, which can be used as arguments for
   * {@link WebViewFragment}.
   *
   * @param context
   *     used to get stuff.
   * @param target
   *     Bundle to add arguments. If {@code null} is given, then a new instance will be created.
   * @return {@code target}, or newly created instance if {@code target} is {@code null}.
   */
  @NonNull
  public Bundle addWebViewArguments(@NonNull Context context, Bundle target) {
    // A null target yields a new Bundle, so the result is never null.
    if (target == null) target = new Bundle();
    // A transparent background lets the hosting view show through behind the page.
    target.putInt("WebViewFragment.WEB_VIEW_BACKGROUND_COLOR", Color.TRANSPARENT);
    target.putCharSequence("WebViewFragment.TARGET", getPolicyText(context));
    return target;
  }
}
