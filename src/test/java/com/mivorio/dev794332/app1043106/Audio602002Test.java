package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Audio602002 opened from the dashboard: its expandable playlist comes through its playlist
 * manager from the loopback server, a tapped track plays through AudioService, and the refresh
 * menu item expands the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio602002Test {
  private static final String BASE = "http://127.0.0.1:8089/Audio602002/";
  private final Application app = RuntimeEnvironment.getApplication();
  private volatile String m3u = "#EXTM3U\n#EXTINF:1,Calm Rain\nrain.wav\n";
  private HttpServer server;
  private AudioService service;
  private Audio602002 screen;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    // The track arrays name this fixed port; a parallel run may hold it for a moment.
    for (int tries = 0; server == null; tries++) {
      try {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
      } catch (BindException e) {
        if (tries == 50) throw e;
        Thread.sleep(200);
      }
    }
    server.createContext("/Audio602002/list.m3u", exchange -> {
      byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));

    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
    tiles.scrollToPosition(3);
    idle();
    tiles.findViewHolderForAdapterPosition(3).itemView.performClick();
    screen = Robolectric.buildActivity(Audio602002.class,
        shadowOf(dashboard).getNextStartedActivity()).setup().get();
    list = (RecyclerView) screen.findViewById(R.id.recycler);
    runStartedServices();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs what the screen started: its playlist manager's requests and AudioService's commands. */
  private void runStartedServices() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
        service.onStartCommand(intent, 0, 1);
      } else {
        Robolectric.buildIntentService(Audio602002_PlaylistManager.class, intent).create().handleIntent();
      }
    }
  }

  private String rowTitle(int position) {
    list.scrollToPosition(position);
    idle();
    return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
        .findViewById(R.id.row_title)).getText().toString();
  }

  @Test
  public void listsTheExpandedPlaylistAndPlaysATappedTrack() {
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Calm Water", rowTitle(0));
    assertEquals("Calm Rain", rowTitle(2));

    list.findViewHolderForAdapterPosition(2).itemView.performClick();
    runStartedServices();

    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(BASE + "rain.wav", service.getCurrentItem().uri);
    assertEquals("Calm Rain", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void refreshExpandsThePlaylistAgainUnderTheSpinner() {
    m3u += "#EXTINF:1,Calm Sea\nsea.wav\n";
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());

    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    runStartedServices();

    assertFalse(refresh.isActionViewExpanded());
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Calm Sea", rowTitle(3));
  }
}
