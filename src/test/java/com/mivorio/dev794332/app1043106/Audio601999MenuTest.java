/*
 * Robolectric tests of Audio601999's option and context menus. They cover going to the current
 * track, sharing the playing track, showing stream track info from a loopback status page, and
 * setting sounds. Setting a sound first asks for write-settings access, then for storage
 * permission, and only after both starts SetRingtoneService for each choice. The screen is built
 * when the test instance is created, so every test gets a fresh activity.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio601999MenuTest {
  /**
   * Loopback address on port 8089, the port bind8089 opens, used to build the expected share text.
   */
  private static final String REMOTE = "http://127.0.0.1:8089/Audio601999/remote.wav";
  private final AudioScreenHarness host = new AudioScreenHarness();
  private final Audio601999 screen = Robolectric.buildActivity(Audio601999.class).setup().get();

  /**
   * Takes the next started activity off the queue, so each call consumes one intent.
   */
  private String sharedText() {
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void optionsGoToCurrentTrackAndShareWhatPlays() {
    host.run();
    // No row has been tapped yet, so going to the current track can only report that there is
    // none.
    screen.onOptionsItemSelected(AudioScreenHarness.option(screen, R.id.goto_current_track));
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    AudioScreenHarness.row(screen, 1).performClick();
    host.run();
    screen.onOptionsItemSelected(AudioScreenHarness.option(screen, R.id.share));
    assertEquals("Listening to Silent Evening " + REMOTE, sharedText());
  }

  @Test
  public void contextShareDescribesTheRow() {
    host.run();
    // The context menu's share for row 1 must produce the same text as the options-menu share of
    // that track while it plays.
    screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 1, 4));
    assertEquals("Listening to Silent Evening " + REMOTE, sharedText());
  }

  @Test
  public void trackInfoShowsProgressThenTheStreamsStatusPage() throws Exception {
    HttpServer server = AudioScreenHarness.bind8089();
    // The status page's body is a comma-separated list; the asserts below read listeners 5 from
    // the first field, peak 9 from the third, unique 4 from the fifth and the song "Morning Show"
    // from the last.
    AudioScreenHarness.serve(server, "/7.html", "<html><body>5,1,9,100,4,128,Morning Show</body></html>");
    server.start();
    try {
      host.run();
      screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 2, 6));
      Dialog progress = ShadowDialog.getLatestDialog();
      // While the status page loads, a ProgressDialog is the latest dialog; awaitTrackInfo then
      // waits for the info dialog that follows it.
      assertTrue(progress instanceof ProgressDialog && progress.isShowing());
      AudioScreenHarness.awaitTrackInfo();
    } finally {
      // The server is stopped in finally even when an assertion fails, because the other tests
      // bind port 8089 again.
      server.stop(0);
    }
    assertEquals(String.format("Silent Radio%n%nMorning Show"), AudioScreenHarness.infoText(R.id.title_text));
    assertTrue(AudioScreenHarness.infoText(R.id.shoutcast_text).startsWith(String.format(
        "Stream is online%nListeners: 5 (4 unique)%nPeak listeners: 9")));
    assertEquals("A live stream", AudioScreenHarness.infoText(R.id.description_text));
  }

  @Test
  public void soundsAskForSettingsThenStorageAndStartSetRingtoneService() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // MODE_DEFAULT leaves write-settings access ungranted, so choosing a sound must show the
    // request dialog first.
    writeSettings(AppOpsManager.MODE_DEFAULT);
    host.run();
    screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 0, 1));
    AudioScreenHarness.idle();
    assertEquals(screen.getString(R.string.write_settings_permission_request),
        ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(Dialog.BUTTON_POSITIVE).performClick();
    AudioScreenHarness.idle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    // Access is switched to allowed before the settings result is delivered, so the screen's
    // recheck on return finds it granted and moves on to the storage request.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    shadowOf(screen.getApplication()).grantPermissions(storage);
    // The grant must be recorded on the application before the callback, because the screen may
    // check the permission itself rather than trust grantResults.
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
        new int[] {PackageManager.PERMISSION_GRANTED});
    screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 1, 2));
    screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 1, 3));

    // Services are checked in start order: row 0 with ringtone type 1, then row 1 with types 2 and
    // 4, all taken from the same playlist folder.
    int[] types = {1, 2, 4};
    String[] titles = {"Silent Morning", "Silent Evening", "Silent Evening"};
    for (int k = 0; k < 3; k++) {
      Intent set = nextRingtoneIntent();
      assertEquals(types[k], set.getIntExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_TYPE", 0));
      assertEquals("Audio601999/playlist_2", set.getStringExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_FOLDER"));
      assertEquals(titles[k], ((AudioItem) set.getParcelableExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_ITEM")).title);
    }
  }

  private void writeSettings(int mode) {
    shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
  }

  private Intent nextRingtoneIntent() {
    // Skips any other services the screen started and returns the next SetRingtoneService intent;
    // once the queue is empty, getNextStartedService returns null and the loop ends in an
    // AssertionError.
    for (Intent i; (i = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
      if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
        return i;
      }
    }
    throw new AssertionError("SetRingtoneService not started");
  }
}
