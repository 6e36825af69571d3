/*
 * Builds the dashboard grid in onCreate. A GridLayoutManager gets a span count from the layout
 * getters, optional equal dp spacing goes around every tile, an optional background is set, and
 * the subclass's adapter fills the grid. The toolbar can carry a Share action that sends a
 * plain-text message naming the app. All grid choices come from the abstract getters, so a
 * subclass decides the look without overriding onCreate.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A screen listing the app's activities as a grid of tiles in the list with id recycler. The grid
 * and its spacing come from the subclass's layout getters; the toolbar may have a Share action.
 */
public abstract class DashboardActivity extends MivorioActivity {
  /** Grid style whose span count follows the screen width; any other style uses fixed columns. */
  static final int LAYOUT_STYLE_SPANS = 2;
  /** Decoration type that spaces the tiles by getDecorationSize() dp; 0 means none. */
  static final int DECORATION_SPACING = 1;

  protected abstract boolean isRootDashboard();

  public abstract String[] getClassNamesArray(Context context);

  protected abstract DashboardAdapter createAdapter();

  protected abstract int getDecorationType();

  protected abstract float getDecorationSize();

  protected abstract boolean isHiddenActivity();

  protected abstract boolean getShowAdsOnDashboard();

  protected abstract int getLayoutColumns();

  protected abstract int getLayoutStyle();

  protected abstract int getLayoutMinSpans();

  protected abstract int getLayoutMaxSpansPortrait();

  protected abstract int getLayoutMaxSpansLandscape();

  protected abstract float getLayoutMinSpanSize();

  protected abstract float getLayoutMaxSpanSize();

  protected abstract boolean getLayoutMatchNaturalSpanSize();

  protected abstract boolean getBackgroundImageEnabled();

  protected abstract int getBackgroundImageDrawableId();

  protected abstract boolean isShareActionEnabled();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
    // The span count is computed only here, in onCreate, from the configuration current at that
    // moment.
    list.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
    if (getDecorationType() == DECORATION_SPACING) {
      // Converts the dp size to pixels and truncates. For example, 4 dp at a density of 2.0 gives
      // 8 px.
      final int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          getDecorationSize(), getResources().getDisplayMetrics());
      list.addItemDecoration(new RecyclerView.ItemDecoration() {
        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
          // Every side of every tile gets the full space, so the gap between two tiles is twice
          // the gap at the grid's edges.
          outRect.set(space, space, space, space);
        }
      });
    }
    if (getBackgroundImageEnabled()) {
      list.setBackgroundResource(getBackgroundImageDrawableId());
    }
    // The adapter is set after the layout manager and decoration, so the first layout pass already
    // uses both.
    list.setAdapter(createAdapter());
  }

  /** With isShareActionEnabled, the toolbar has a Share action. */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    if (isShareActionEnabled()) {
      menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.menu_share)
          .setIcon(R.drawable.ic_share_black_24dp)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
  }

  /** Share sends, as text, what the screens share when nothing plays: listening to the app. */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Only the Share item is handled here; every other item goes to the base class.
    if (item.getItemId() != R.id.share) {
      return super.onOptionsItemSelected(item);
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT,
        getString(R.string.listening_to, AppInfo.getAppName(this, AppInfo.getAppNameId(this))));
    startActivity(intent);
    return true;
  }

  /**
   * Example for the spans style: in portrait with screenWidthDp 411 and a minimum span size of
   * 120, 411/120 = 3.4, truncated to 3. With a maximum of 4 and a minimum of 2, the grid has 3
   * columns.
   */
  private int getSpanCount() {
    if (getLayoutStyle() != LAYOUT_STYLE_SPANS) {
      return getLayoutColumns();
    }
    Configuration config = getResources().getConfiguration();
    int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
    // A minimum span size of 0 makes the float division infinite, and the cast turns that into
    // Integer.MAX_VALUE, which the maximum then caps.
    int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
    // The minimum is applied last, so it wins if it is larger than the maximum.
    return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
  }
}
