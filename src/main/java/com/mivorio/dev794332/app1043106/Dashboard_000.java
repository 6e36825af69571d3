/*
 * Configures the top-level dashboard screen on top of DashboardActivity. Its overrides supply the
 * layout, the adapter, the item binding type, the grid span settings and the analytics labels, and
 * the base class drives the list. Each tapped item maps by adapter position to an entry in the
 * activity_000_classes string array, which names the screen to open. When transitionsEnabled is
 * set, the click builds a shared-element scene transition whose target names depend on the target
 * theme's app bar layout, then launches through ActivityLauncher; otherwise it launches plainly.
 * Both paths end by clearing the static TransitionState.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mivorio.dev794332.app1043106.binding.ItemDashboardBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity
    implements ItemBindingHost, ItemClickListener {
  private static final boolean ROOT_DASHBOARD = true;
  /**
   * Static, so one ItemBindingUtilsImpl is created on the first getItemBindingUtils call and then
   * shared by every instance of this activity for the life of the process.
   */
  private static ItemBindingUtilsImpl itemBindingUtils;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private boolean animating = true;
  private boolean reloadPending = true;

  @Override protected boolean isRootDashboard() {
    return ROOT_DASHBOARD;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Dashboard_000_activity_title);
  }

  @Override public String[] getClassNamesArray(Context context) {
    return context.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable() {
    // Short-circuits: while isRootDashboard returns true, this returns false and parentChecker is
    // never consulted.
    return !isRootDashboard() && parentChecker.isReachable(this, "material");
  }

  @Override protected void setContentView() {
    setContentView(R.layout.material_dashboard_vertical_main);
  }

  @Override protected DashboardAdapter createAdapter() {
    // This activity is passed as both the binding host and the click listener, matching the two
    // interfaces it implements.
    return new DashboardAdapter(this, this, "16:9");
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Dashboard_000_activity_title);
  }

  @Override public ItemBindingUtils getItemBindingUtils() {
    // Created on the first call and reused by all later calls.
    if (itemBindingUtils == null) {
      itemBindingUtils = new ItemBindingUtilsImpl();
    }
    return itemBindingUtils;
  }

  public Class<ItemDashboardBinding> getItemBindingClass() {
    return ItemDashboardBinding.class;
  }

  public ItemDashboardBinding getBinding(ViewDataBinding binding)
      throws ClassCastException {
    // Class.cast throws ClassCastException when the binding is some other generated binding type,
    // and it returns null for a null binding.
    return ItemDashboardBinding.class.cast(binding);
  }

  public static Intent createIntent(Context context) {
    Intent intent = new Intent(context, Dashboard_000.class);
    // With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
    // finished and it is brought forward instead of being stacked again.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  @Override
  public void onItemClick(View view, ItemViewHolder itemViewHolder) {
    // Unpacks the holder into its adapter position, item id and binding, then delegates to the
    // four-argument overload.
    onItemClick(view, itemViewHolder.getAdapterPosition(),
        itemViewHolder.getItemId(), itemViewHolder.binding);
  }

  public void onItemClick(View view, int position, long id,
      ViewDataBinding binding) {
    String[] titles = getResources().getStringArray(R.array.activity_000_titles);
    String[] classNames =
        getResources().getStringArray(R.array.activity_000_classes);
    // A position at or past the end of the class array launches nothing and leaves TransitionState
    // untouched.
    if (position < classNames.length) {
      if (transitionsEnabled) {
        // Pick shared element names matching the target activity's app bar layout
        int layoutRes = ThemeUtils.getThemeResId(
            ThemeUtils.resolveTheme(this, classNames[position]),
            R.attr.app_bar_layout);
        boolean collapsingToolbar = false;
        boolean noImage = false;
        // Worked cases: collapsing_app_bar_with_image sets only collapsingToolbar.
        // collapsing_app_bar_no_image sets collapsingToolbar and falls through to set noImage as
        // well. standard_app_bar_no_image sets only noImage. Any other layout leaves both false.
        switch (layoutRes) {
          case R.layout.collapsing_app_bar_with_image:
            collapsingToolbar = true;
            break;
          case R.layout.collapsing_app_bar_no_image:
            collapsingToolbar = true;
          case R.layout.standard_app_bar_no_image:
            noImage = true;
            break;
        }
        // A binding of any other type throws ClassCastException here.
        ItemDashboardBinding dashboardBinding = (ItemDashboardBinding) binding;
        if (dashboardBinding.itemRoot != null) {
          // Local names carry the item id so that each row's views get distinct names; for
          // example, id 42 gives item_root_42 and item_image_42. Only the string in each pair has
          // to match a view in the launched activity.
          ViewCompat.setTransitionName(dashboardBinding.itemRoot, "item_root_" + id);
        }
        if (dashboardBinding.itemImage != null) {
          ViewCompat.setTransitionName(dashboardBinding.itemImage, "item_image_" + id);
        }
        View statusBar = findViewById(android.R.id.statusBarBackground);
        View navigationBar = findViewById(android.R.id.navigationBarBackground);
        List<Pair<View, String>> participants = new ArrayList<>(8);
        if (dashboardBinding.itemImage != null) {
          // A plain color drawable, or noImage set above, pairs the image with the target's app
          // bar layout. Otherwise it is paired with the target's activity image.
          if (dashboardBinding.itemImage.getDrawable() instanceof ColorDrawable
              || noImage) {
            participants.add(Pair.<View, String>create(dashboardBinding.itemImage, "app_bar_layout"));
          } else {
            participants.add(Pair.<View, String>create(dashboardBinding.itemImage, "activity_image"));
          }
        }
        if (dashboardBinding.itemTitle != null) {
          ViewCompat.setTransitionName(dashboardBinding.itemTitle, "item_title_" + id);
          // The title pairs with the target's collapsing_toolbar when its app bar collapses, and
          // with its toolbar otherwise.
          if (collapsingToolbar) {
            participants.add(Pair.<View, String>create(dashboardBinding.itemTitle,
                "collapsing_toolbar"));
          } else {
            participants.add(Pair.<View, String>create(dashboardBinding.itemTitle, "toolbar"));
          }
        }
        // The system bar backgrounds use the framework's window transition names so they pair with
        // the same views in the launched activity. A window without one has no such view, and a
        // null shared element would fail the launch.
        if (statusBar != null) {
          participants.add(Pair.create(statusBar,
              Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
        }
        if (navigationBar != null) {
          participants.add(Pair.create(navigationBar,
              Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
        }
        // The dashboard's own toolbar, a base-class field, is always added last and paired with
        // the target's toolbar.
        participants.add(Pair.<View, String>create(toolbar, "toolbar"));
        // A correctly sized array supplies the Pair[] varargs that makeSceneTransitionAnimation
        // takes, and the resulting bundle carries the transition into the launch.
        ActivityLauncher.launch(this, classNames[position], ActivityOptionsCompat.makeSceneTransitionAnimation(
            this, participants.toArray(new Pair[participants.size()])).toBundle());
      } else {
        // Same target class, launched without a transition options bundle.
        ActivityLauncher.launch(this, classNames[position]);
      }
      // Runs after either launch path and resets the shared static transition state.
      TransitionState.running = false;
      TransitionState.pendingCount = 0;
    }
  }

  private void unbindDrawables(View v) {
    if (v != null) {
      if (v.getBackground() != null) {
        v.getBackground().setCallback(null);
      }
      if (v instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
          unbindDrawables(((ViewGroup) v).getChildAt(i));
        }
        ((ViewGroup) v).removeAllViews();
      }
    }
  }

  @Override protected int getDecorationType() {
    return DECORATION_SPACING;
  }

  @Override protected float getDecorationSize() {
    return 1.0f;
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isHiddenActivity() {
    return false;
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Dashboard";
  }

  @Override protected boolean getShowAdsOnDashboard() {
    return true;
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected int getLayoutColumns() {
    return 4;
  }

  @Override protected int getLayoutStyle() {
    return LAYOUT_STYLE_SPANS;
  }

  @Override protected int getLayoutMinSpans() {
    return 2;
  }

  @Override protected int getLayoutMaxSpansPortrait() {
    return 3;
  }

  @Override protected int getLayoutMaxSpansLandscape() {
    return 8;
  }

  @Override protected float getLayoutMinSpanSize() {
    return 180.0f;
  }

  @Override protected float getLayoutMaxSpanSize() {
    return 0.0f;
  }

  @Override protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override protected boolean getBackgroundImageEnabled() {
    return false;
  }

  /**
   * A zero drawable id goes with getBackgroundImageEnabled returning false.
   */
  @Override protected int getBackgroundImageDrawableId() {
    return 0;
  }

  @Override protected boolean isShareActionEnabled() {
    return true;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }
}
