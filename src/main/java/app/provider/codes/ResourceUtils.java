/*
 * Wraps resource and theme lookups, choosing the newer Context or Html API when the SDK level
 * allows and the deprecated call otherwise. Theme colors are found by resolving an attribute to a
 * resource id, where 0 means not found, and then reading that id with getColor. readRawResource
 * copies a whole raw resource into memory.
 */
package app.provider.codes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Common resource accessing methods implementation with API-version compatibility check</p>
 */
public final class ResourceUtils {
    /**
     * @param context      {@link Context} instance that ideally needed to resolve the resource
     * @param attrId       Attribute identifier, when reducing from {@code R.attr} namespace
     * @param defaultColor Color to return if correct resource was not found
     * @return Desired color or default value if not found
     */
    public static int getThemeColorOr(Context context, int attrId, int defaultColor) throws Resources.NotFoundException {
        // An id of 0 means the attribute did not resolve to a resource, so the default is
        // returned. A resolved id that is not a color still throws from getColor.
        int id = ResourceUtils.resolveThemeAttrId(context, attrId);
        return ((id != 0) ? ResourceUtils.getColor(context, id) : defaultColor);
    }

    public static int resolveThemeAttr(Context context, int attrId, int defaultId) throws Resources.NotFoundException {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final value. resourceId stays 0 when the
        // attribute holds a literal rather than a resource reference, and getThemeColorOr then
        // falls back to its default.
        boolean success = context.getTheme().resolveAttribute(attrId, value, true);
        return ((success ? value.resourceId : defaultId));
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int id) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return (context.getDrawable(id));
        else return (context.getResources().getDrawable(id));
    }

    public static byte[] readRawResource(Context context, int resId) throws IOException {
        // The stream is closed on every path. After a failure it is closed quietly and the
        // original error is rethrown.
        InputStream resIs = new BufferedInputStream(context.getResources().openRawResource(resId));
        byte[] data;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // The copy throws IOException if the thread is interrupted before the end of the
                // input.
                StreamUtils.copy(resIs, os);
                data = os.toByteArray();
            } catch (Throwable e) {
                try {
                    os.close();
                } catch (Throwable closeError) {
                }
                throw e;
            }
            os.close();
        } catch (Throwable e) {
            try {
                resIs.close();
            } catch (Throwable closeError) {
            }
            throw e;
        }
        resIs.close();
        return (data);
    }

    public static int resolveThemeAttrId(Context context, int attrId) throws Resources.NotFoundException {
        return (ResourceUtils.resolveThemeAttr(context, attrId, 0));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY keeps the same parsing as the one-argument call used on older
        // SDKs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return (Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        else return (Html.fromHtml(html));
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int id) throws Resources.NotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return (context.getColor(id));
        else return (context.getResources().getColor(id));
    }

    public static Spanned getHtmlString(Context context, int resId) throws Resources.NotFoundException {
        return (ResourceUtils.fromHtml(context.getString(resId)));
    }

    public static Spanned getFormattedHtmlString(Context context, int resId, Object... args) throws Resources.NotFoundException {
        // The args are substituted before HTML parsing, so any markup inside them is parsed as
        // well.
        return (ResourceUtils.fromHtml(context.getString(resId, args)));
    }
}
