/*
 * Gives every screen a shared start-up. onCreate applies the stored AppLovin consent, which is
 * true unless the preference was written false, and starts the SDK. Only then does it let the
 * subclass set its content, read the window's transition feature and install the toolbar as the
 * action bar. Last, it posts the ad load to the decor view, so it runs later on the main thread,
 * after onCreate has returned. setContentView(int) stacks the app bar layout above the screen's
 * layout in a vertical LinearLayout, and that is where the toolbar lookup finds R.id.toolbar. Both
 * the up button and its handler depend on isParentReachable.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate sets the subclass's content under the app bar layout that
 * the theme's app_bar_layout names, makes that layout's toolbar the action bar, with an up
 * button to the dashboard when the parent is reachable, and once the screen is shown calls
 * onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  protected Toolbar toolbar;
  /** Whether the window runs activity transitions (the theme's windowActivityTransitions). */
  protected boolean transitionsEnabled;

  /**
   * Kept in a field so onDestroy can remove this exact instance from the decor view's queue; a
   * screen destroyed before it runs loads no ads.
   */
  private final Runnable delayedAdLoad = new Runnable() {
    @Override public void run() {
      onDelayedAdLoad();
    }
  };

  /** Sets the screen's content layout through setContentView(int). */
  protected abstract void setContentView();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Consent is set before initializeSdk is called, in every onCreate, so a change to the
    // preference takes effect on the next screen created.
    AppLovinInterstitialHelper.setConsent(this,
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("applovin_consent", true));
    AppLovinInterstitialHelper.initializeSdk(this);
    // The subclass calls setContentView(int) here, which adds the app bar layout; the toolbar
    // lookup below only finds a toolbar once this has run.
    setContentView();
    // The window takes the feature from the theme when the content is set.
    transitionsEnabled = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // With no view of id toolbar, for example with the toolbar disabled, the action bar stays as
    // the theme makes it and no up button is set here.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
    getWindow().getDecorView().post(delayedAdLoad);
  }

  /** Sets the layout as content, below the theme's app bar layout when the toolbar is enabled. */
  @Override public void setContentView(int layoutResID) {
    // A disabled toolbar gives 0 and takes the plain path, as does a 0 from getThemeResId.
    int appBarLayout =
        isToolbarEnabled() ? ThemeUtils.getThemeResId(this, R.attr.app_bar_layout) : 0;
    if (appBarLayout == 0) {
      super.setContentView(layoutResID);
      return;
    }
    LayoutInflater inflater = getLayoutInflater();
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Inflating with root as parent attaches the app bar as the first child, so it sits on top.
    inflater.inflate(appBarLayout, root);
    // Height 0 with weight 1 makes the screen's layout fill all height the app bar leaves;
    // inflating with attachToRoot false only borrows root for parsing, and these params replace
    // the generated ones.
    root.addView(inflater.inflate(layoutResID, root, false),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    super.setContentView(root);
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /**
   * Called with the colours of the app bar's swatch; -1 stands for no colour. The app bar
   * layouts of this app carry no image to take a swatch from, so nothing calls it here.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
  }

  /** Called once the screen is shown, to load its ads: shows a loaded interstitial, else loads one. */
  public void onDelayedAdLoad() {
    if (!AdHelper.showInterstitial(this)) AdHelper.loadInterstitial(this);
  }

  /**
   * Ends a subclass's onCreateOptionsMenu(Menu), which has inflated its items with inflater.
   * With hideMenu true, the menu is not shown.
   */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
    // A true hideMenu short-circuits, so super is not called and false keeps the menu hidden.
    return !hideMenu && super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Up starts the dashboard and finishes this screen, so this screen leaves the back stack;
    // without a reachable parent the event goes to super.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      startActivity(Dashboard_000.createIntent(this));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onDestroy() {
    // Drops the pending ad load if the screen is destroyed before it ran.
    getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  /** Tells whether the dashboard lists a screen, so that up navigation leads back to it. */
  public static class ParentChecker {
    /** dashboardStyle names the parent dashboard's style; the app has one, "material". */
    public boolean isReachable(Activity activity, String dashboardStyle) {
      // Reachable only when the screen's own class name is among the names it reports.
      // dashboardStyle takes no part in the check, and an Activity that is no MivorioActivity is
      // never reachable.
      return activity instanceof MivorioActivity
          && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
              .contains(activity.getClass().getName());
    }
  }
}
