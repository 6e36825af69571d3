/*
 * Robolectric tests of Audio601999's player. They drive the pause, play, next, previous, seek and
 * stop controls, check that shuffle and repeat choices survive a rebuilt activity, check that the
 * playing track and open track info survive a recreate, and check the toast when no playlist is
 * loaded. The controller is kept in a field so that tests can destroy or recreate the activity it
 * built.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio601999PlayerTest {
  private final AudioScreenHarness host = new AudioScreenHarness();
  private ActivityController<Audio601999> controller = Robolectric.buildActivity(Audio601999.class).setup();
  private Audio601999 screen = controller.get();

  /**
   * Each click is followed by host.run() so that the service's state and the screen's views are
   * settled before anything is asserted.
   */
  private void click(int id) {
    screen.findViewById(id).performClick();
    host.run();
  }

  @Test
  public void controlsPauseResumeSkipSeekAndStop() {
    host.run();
    AudioScreenHarness.row(screen, 0).performClick();
    host.run();
    assertEquals("Silent Morning", host.service.getCurrentItem().title);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, host.service.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertEquals(AudioService.State.Playing, host.service.getState());
    // next moves from row 0 to row 1, and prev below returns to row 0, so the order is sequential
    // here.
    click(R.id.next);
    assertEquals("Silent Evening", AudioScreenHarness.text(screen, R.id.track_title));
    click(R.id.prev);
    assertEquals("Silent Morning", host.service.getCurrentItem().title);

    SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a user drag would; a change that is
    // not from the user is not expected to seek.
    shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60000, true);
    host.run();
    // Compared with >= because playback can move past the seek point before the position is read;
    // the label still shows "1:00" for 60000 ms.
    assertTrue(host.service.getCurrentPosition() >= 60000);
    assertEquals("1:00", AudioScreenHarness.text(screen, R.id.time_current));

    screen.onOptionsItemSelected(AudioScreenHarness.option(screen, R.id.stop));
    host.run();
    assertEquals(AudioService.State.Stopped, host.service.getState());
    // After stop the position label is back at 0:00 and play is offered again.
    assertEquals("0:00", AudioScreenHarness.text(screen, R.id.time_current));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
    host.run();
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, host.service.getPlaylistMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
    screen.onOptionsItemSelected(AudioScreenHarness.option(screen, R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
    screen.onOptionsItemSelected(AudioScreenHarness.option(screen, R.id.shuffle_mode_off));
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.service.getPlaylistMode());
    // The second indicator click turns shuffle back on, so the state to be kept is shuffle on with
    // repeat all.
    click(R.id.indicator_shuffle);

    // The first activity is fully torn down before a new one is built, so the modes can only come
    // from storage, which the preference check below confirms as "SHUFFLE".
    controller.pause().stop().destroy();
    screen = Robolectric.buildActivity(Audio601999.class).setup().get();
    host.run();
    assertTrue(AudioScreenHarness.option(screen, R.id.shuffle_mode_on).isChecked());
    assertTrue(AudioScreenHarness.option(screen, R.id.repeat_mode_all).isChecked());
    assertEquals("SHUFFLE", screen.getSharedPreferences("com.mivorio.dev794332.app1043106.AudioActivity",
        Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
  }

  @Test
  public void recreatedScreenKeepsThePlayingTrackAndTheOpenTrackInfo() {
    host.run();
    AudioScreenHarness.row(screen, 1).performClick();
    host.run();
    // Info is opened for row 0 while row 1 plays, so the playing title and the info title differ
    // and each can be checked after recreate.
    screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 0, 6));
    AudioScreenHarness.awaitTrackInfo();

    screen = controller.recreate().get();
    host.run();
    assertEquals("Silent Evening", AudioScreenHarness.text(screen, R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertTrue(screen.trackInfoShowing);
    // trackInfoShowing and trackTitle are read straight from the recreated activity, showing that
    // the open dialog's state came through the recreate.
    assertEquals("Silent Morning", screen.trackTitle);
  }

  @Test
  public void withoutAPlaylistTheControlsToastTheError() {
    // A LOADING status is committed before a new screen is built, so that screen starts with no
    // usable playlist.
    screen.getSharedPreferences("com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", "LOADING").commit();
    screen = Robolectric.buildActivity(Audio601999.class).setup().get();
    host.run();
    click(R.id.next);
    assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    click(R.id.prev);
    // prev also toasts, making two toasts, and no item is ever selected.
    assertEquals(2, ShadowToast.shownToastCount());
    assertNull(host.service.getCurrentItem());
  }
}
