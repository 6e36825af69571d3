/*
 * Builds Dashboard_000 through Robolectric for each test and checks three things: its list shows
 * the six audio screens' titles in order, and its share action sends the app's name as plain text.
 * A click at a position past the list starts nothing and leaves TransitionState.running as it was.
 * A tap on the last row starts Audio602024 for a result, with options carrying its transition, and
 * clears the flag.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  private final Dashboard_000 dashboard =
      Robolectric.buildActivity(Dashboard_000.class).setup().get();
  private final RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);

  @Test
  public void listsTheSixScreensUnderItsTitle() {
    assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title),
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle().toString());
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Each row is scrolled into view and the looper idled so its holder is bound before it is
      // read.
      list.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      shown.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
          .findViewById(R.id.item_title)).getText().toString());
    }
    List<String> titles = new ArrayList<>();
    for (int id : new int[] {R.string.Audio601978_activity_title,
        R.string.Audio601984_activity_title, R.string.Audio601999_activity_title,
        R.string.Audio602002_activity_title, R.string.Audio602009_activity_title,
        R.string.Audio602024_activity_title}) {
      titles.add(dashboard.getString(id));
    }
    assertEquals(titles, shown);
  }

  @Test
  public void aTapOpensTheScreenAtItsIndexAndATapPastTheListNothing() {
    assertTrue(dashboard.transitionsEnabled);
    // Set beforehand so the test can see whether a click clears it.
    TransitionState.running = true;
    ItemViewHolder past = (ItemViewHolder) list.findViewHolderForAdapterPosition(0);
    // Position 6 is one past the last index of the six entries.
    dashboard.onItemClick(past.itemView, 6, 6, past.binding);
    assertNull(shadowOf(dashboard).getNextStartedActivity());
    assertTrue(TransitionState.running);

    // Row 5, the last, is the Audio602024 entry.
    list.scrollToPosition(5);
    shadowOf(Looper.getMainLooper()).idle();
    list.findViewHolderForAdapterPosition(5).itemView.performClick();
    ShadowActivity.IntentForResult launch = shadowOf(dashboard).getNextStartedActivityForResult();
    // The shared-element pairs go with the launch.
    assertNotNull(launch.options);
    Intent started = launch.intent;
    assertEquals("com.mivorio.dev794332.app1043106.Audio602024",
        started.getComponent().getClassName());
    assertFalse(TransitionState.running);
  }

  @Test
  public void shareActionSendsTheAppsNameAsText() {
    // Idled first so that the toolbar's menu is inflated.
    shadowOf(Looper.getMainLooper()).idle();
    Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
    assertEquals(dashboard.getString(R.string.menu_share), toolbar.getMenu().findItem(R.id.share).getTitle());
    assertTrue(shadowOf(dashboard).clickMenuItem(R.id.share));
    Intent sent = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("Listening to Mivorio Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
