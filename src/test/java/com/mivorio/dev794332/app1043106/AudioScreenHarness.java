/*
 * Stands in for the host in the audio screen tests. The constructor gives every media source a
 * 180000 ms duration and maps bindService for AudioService to one real instance, which the tests
 * then read. run() pumps the main looper and hands queued service starts to that instance or to a
 * playlist manager. Static helpers reach rows, context menu entries and dialogs; assetTrackInfo
 * registers tags for an asset descriptor before it opens the info dialog.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The host's part for the audio screen tests: media info for Robolectric's MediaPlayer, the real
 * AudioService behind the screen's bindService, the screen's startService intents handed to
 * AudioService or to its playlist manager, and the loopback server that the track arrays name.
 */
final class AudioScreenHarness {
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService service;

  AudioScreenHarness() {
    // The arguments are a duration of 180000 ms and a preparation delay of 0 for every source.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    service = Robolectric.buildService(AudioService.class).create().get();
    // The screen's bindService gets this instance's binder, so the screen and the tests share one
    // service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
  }

  /** Runs the main looper, delivering each AudioService and playlist manager intent started meanwhile. */
  void run() {
    idle();
    // The looper is idled after each delivery because a delivery can start further services; the
    // loop ends once no start is queued, and starts for other components are dropped.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      // An intent with no component yields an empty name, which matches neither branch.
      String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
      if (AudioService.class.getName().equals(name)) {
        service.onStartCommand(intent, 0, 1);
      } else if (name.endsWith("_PlaylistManager")) {
        try {
          // The playlist manager handles its intent at once on the test thread.
          Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
              .create().handleIntent();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
      }
    }
  }

  /** A server on 127.0.0.1:8089, where the track arrays put the remote tracks; another run may hold the port a moment. */
  static HttpServer bind8089() throws Exception {
    // Makes up to 51 attempts 200 ms apart, about 10 s, before rethrowing the BindException.
    for (int attempt = 0; ; attempt++) {
      try {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
      } catch (BindException e) {
        if (attempt == 50) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
  }

  /** Serves body as the response to every request for path. */
  static void serve(HttpServer server, String path, String body) {
    server.createContext(path, exchange -> {
      // ISO-8859-1 encodes one byte per character, so the content length equals the string length.
      byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View row(MivorioActivity screen, int index) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // A row is bound only once laid out; otherwise findViewHolderForAdapterPosition returns null.
    list.scrollToPosition(index);
    idle();
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  /** The entry of the row's context menu in the given group (6 info, 1-3 sounds, 4 share). */
  static MenuItem contextItem(MivorioActivity screen, int index, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(screen, index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  static MenuItem option(Audio601999 screen, int id) {
    idle();
    return screen.toolbar.getMenu().findItem(id);
  }

  /** Runs the main looper until the track info dialog replaces the progress dialog. */
  static void awaitTrackInfo() {
    // Waits at most 250 rounds of 20 ms, about 5 s, stopping early once the latest dialog is an
    // AlertDialog; the final idle lets it settle.
    for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    idle();
  }

  /**
   * Opens the track info of the row playing the asset, whose tags are given as key, value pairs of
   * MediaMetadataRetriever; the progress dialog shows first. Returns the track info dialog.
   */
  static Dialog assetTrackInfo(MivorioActivity screen, int index, String asset, Object... tags) throws IOException {
    // The screen opens its own descriptor of the asset: tags are keyed by the asset's offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    try (AssetFileDescriptor afd = screen.getAssets().openFd(asset)) {
      // The key is built from the same offset the screen's own descriptor will have, so the tags
      // land on the source the screen reads.
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // Even positions hold Integer keys and odd positions String values; an odd count overruns
      // the array.
      for (int i = 0; i < tags.length; i += 2) {
        ShadowMediaMetadataRetriever.addMetadata(source, (Integer) tags[i], (String) tags[i + 1]);
      }
    }
    try {
      screen.onContextItemSelected(contextItem(screen, index, 6));
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      awaitTrackInfo();
    } finally {
      // Reset in finally so the transform does not leak into later tests.
      DataSource.reset();
    }
    return ShadowDialog.getLatestDialog();
  }

  static String infoText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  static String text(MivorioActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}
