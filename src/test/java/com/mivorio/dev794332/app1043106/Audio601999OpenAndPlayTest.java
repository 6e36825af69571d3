/*
 * Robolectric test that opens Audio601999 from dashboard tile 2, expects three rows, taps "Silent
 * Evening" and checks that the service plays it. It also checks that the controls switch to a
 * visible pause button and that the seek bar is enabled with the full track length.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio601999OpenAndPlayTest {
  @Test
  public void opensFromTheDashboardListsItsTracksAndATapPlaysOne() {
    AudioScreenHarness host = new AudioScreenHarness();
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
    // Tile 2 must be scrolled into view and laid out before its view holder can be found.
    tiles.scrollToPosition(2);
    AudioScreenHarness.idle();
    tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
    Intent open = shadowOf(dashboard).getNextStartedActivity();
    Audio601999 screen = Robolectric.buildActivity(Audio601999.class, open).setup().get();
    host.run();
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    View row = AudioScreenHarness.row(screen, 1);
    assertEquals("Silent Evening", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

    row.performClick();
    host.run();
    assertEquals(AudioService.State.Playing, host.service.getState());
    assertEquals("Silent Evening", host.service.getCurrentItem().title);
    assertEquals("Silent Evening", AudioScreenHarness.text(screen, R.id.track_title));
    assertEquals("3:00", AudioScreenHarness.text(screen, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
    assertTrue(seek.isEnabled());
    // The seek bar's maximum is the duration in milliseconds; 180000 ms is the same 3:00 shown in
    // time_total.
    assertEquals(180000, seek.getMax());
  }
}
