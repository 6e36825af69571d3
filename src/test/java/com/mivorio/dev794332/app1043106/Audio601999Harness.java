package com.mivorio.dev794332.app1043106;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the audio screen tests: media info for Robolectric's MediaPlayer, the real
 * AudioService behind the screen's bindService, and the screen's startService intents handed to it.
 */
final class Audio601999Harness {
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService service;

  Audio601999Harness() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
  }

  /** Runs the main looper, delivering each AudioService intent started meanwhile. */
  void run() {
    idle();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
      if (i.getComponent() != null && AudioService.class.getName().equals(i.getComponent().getClassName())) {
        service.onStartCommand(i, 0, 1);
      }
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static View row(MivorioActivity screen, int index) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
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

  static String infoText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  static String text(MivorioActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }
}
