/*
 * Robolectric tests of Audio602002 backed by a loopback HTTP server on port 8089 that serves an
 * M3U playlist from a mutable string. setUp starts the server, opens the screen from dashboard
 * tile 3 and settles the first load. One test plays a tapped track; the other appends an entry and
 * checks that refresh reloads the list under its action view. tearDown stops the server on port
 * 8089 so the next test can bind it again.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Audio602002 opened from the dashboard: its expandable playlist comes through its playlist
 * manager from the loopback server, a tapped track plays through AudioService, and the refresh
 * menu item expands the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio602002Test {
  private static final String BASE = "http://127.0.0.1:8089/Audio602002/";
  private final AudioScreenHarness host = new AudioScreenHarness();
  /**
   * volatile because the server's handler thread reads the playlist while the test thread appends
   * to it in the refresh test.
   */
  private volatile String m3u = "#EXTM3U\n#EXTINF:1,Calm Rain\nrain.wav\n";
  private HttpServer server;
  private Audio602002 screen;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    server = AudioScreenHarness.bind8089();
    // The handler encodes the current m3u string on every request, so a change made before a
    // refresh is served on the next fetch.
    server.createContext("/Audio602002/list.m3u", exchange -> {
      byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
      // The declared length is the byte count of the UTF-8 encoding, not the character count.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();

    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
    tiles.scrollToPosition(3);
    AudioScreenHarness.idle();
    tiles.findViewHolderForAdapterPosition(3).itemView.performClick();
    screen = Robolectric.buildActivity(Audio602002.class,
        shadowOf(dashboard).getNextStartedActivity()).setup().get();
    list = (RecyclerView) screen.findViewById(R.id.recycler);
    host.run();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Scrolls the row into view and idles first, since holders exist only for laid-out positions.
   */
  private String rowTitle(int position) {
    list.scrollToPosition(position);
    AudioScreenHarness.idle();
    return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
        .findViewById(R.id.row_title)).getText().toString();
  }

  @Test
  public void listsTheExpandedPlaylistAndPlaysATappedTrack() {
    // The served M3U has one entry, yet the list has three rows: "Calm Water" is first and the
    // served "Calm Rain" is third, so the expanded playlist holds entries from beyond this file as
    // well.
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Calm Water", rowTitle(0));
    assertEquals("Calm Rain", rowTitle(2));

    list.findViewHolderForAdapterPosition(2).itemView.performClick();
    host.run();

    assertEquals(AudioService.State.Playing, host.service.getState());
    // The relative entry "rain.wav" is resolved against the playlist's base URL.
    assertEquals(BASE + "rain.wav", host.service.getCurrentItem().uri);
    assertEquals("Calm Rain", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    assertEquals("3:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    assertEquals(180000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void refreshExpandsThePlaylistAgainUnderTheSpinner() {
    // The entry is appended before refresh so the reload fetches four rows instead of three.
    m3u += "#EXTINF:1,Calm Sea\nsea.wav\n";
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());

    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The refresh item's action view stays expanded, acting as a spinner, until the reload ends;
    // host.run() lets it finish, after which it collapses.
    assertTrue(refresh.isActionViewExpanded());
    host.run();

    assertFalse(refresh.isActionViewExpanded());
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Calm Sea", rowTitle(3));
  }
}
