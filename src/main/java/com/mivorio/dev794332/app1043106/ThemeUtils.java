/*
 * Static helpers that read values from Android themes. One resolves a theme attribute to the
 * resource id it names. Another wraps a context in a theme, either given as an id or looked up
 * from an activity's manifest entry, falling back to the application theme. The colour readers
 * resolve a single attribute against the context's current theme, so they should be given a
 * context that already carries the wanted theme, such as one returned by resolveTheme.
 */
package com.mivorio.dev794332.app1043106;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme and its colours, and the app bar layout of a theme.
 */
final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource id the theme attribute attr points to, or 0 when the theme does not set it. */
  static int getThemeResId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true for resolveRefs follows references through to the final value, so resourceId
    // holds the resource the attribute ends at, not an intermediate reference.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The context themed with themeResId on top of the context's own theme. */
  static Context resolveTheme(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /**
   * A context with the theme of the activity className, or the application's theme when the
   * activity has none or is not registered.
   */
  static Context resolveTheme(Context context, String className) {
    int theme;
    try {
      // Looks up the theme declared for the activity className in the manifest; an activity with
      // no theme of its own yields 0 here.
      theme = context.getPackageManager()
          .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
    } catch (PackageManager.NameNotFoundException e) {
      // An unregistered class name throws NameNotFoundException, so the application-wide theme is
      // used instead.
      theme = context.getApplicationInfo().theme;
    }
    return resolveTheme(context, theme);
  }

  /** The primary text colour of the context's theme. */
  static int getTextColor(Context context) {
    return getColor(context, android.R.attr.textColorPrimary);
  }

  /** The secondary text colour of the context's theme, or fallback when it sets none. */
  static int getSecondaryColor(Context context, int fallback) {
    TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
    int color = array.getColor(0, fallback);
    // The TypedArray is recycled as soon as the colour is read; it must not be used after this
    // call.
    array.recycle();
    return color;
  }

  /** The colour the theme attribute attr holds, or 0 when the theme sets none. */
  static int getColor(Context context, int attr) {
    TypedArray array = context.obtainStyledAttributes(new int[] {attr});
    // A default of 0 means an unset attribute and an attribute set to fully transparent black give
    // the same result.
    int color = array.getColor(0, 0);
    array.recycle();
    return color;
  }
}
