/*
 * Robolectric tests of two audio screens. A shared helper launches a screen from its dashboard
 * tile, checks the started intent and the row count, taps a row, and checks that AudioService
 * plays that title with the controls updated. The last test opens the track info dialog for an
 * asset track with stubbed tags and checks which sections it shows.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio601978 and Audio601984: opened from the dashboard, a tap plays; 601978's genre/comment info. */
@RunWith(RobolectricTestRunner.class)
public class Audio601978Test {
  /**
   * Shared harness; run() settles pending work, and service is the AudioService instance the
   * assertions read.
   */
  private final AudioScreenHarness host = new AudioScreenHarness();

  /**
   * tile is the dashboard adapter position that opens type; row is the playlist row to tap, and
   * title is the text expected on that row and as the playing track.
   */
  private void opensFromTheDashboardAndATapPlays(int tile, Class<? extends MivorioActivity> type, int row, String title) {
    Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
    RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
    // A RecyclerView only has holders for laid-out positions, so the tile is scrolled into view
    // and the looper idled before findViewHolderForAdapterPosition, which would otherwise return
    // null.
    tiles.scrollToPosition(tile);
    AudioScreenHarness.idle();
    tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
    Intent open = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(type.getName(), open.getComponent().getClassName());
    // The screen is built with the dashboard's own intent, so whatever extras the tile put into it
    // reach the screen.
    MivorioActivity screen = Robolectric.buildActivity(type, open).setup().get();
    host.run();
    assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    View view = AudioScreenHarness.row(screen, row);
    assertEquals(title, ((TextView) view.findViewById(R.id.row_title)).getText().toString());

    view.performClick();
    host.run();
    assertEquals(AudioService.State.Playing, host.service.getState());
    assertEquals(title, host.service.getCurrentItem().title);
    assertEquals(title, AudioScreenHarness.text(screen, R.id.track_title));
    // "3:00" is what TimeFormat gives for 180000 ms, the duration the harness's test audio
    // reports.
    assertEquals("3:00", AudioScreenHarness.text(screen, R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void audio601978OpensFromTheDashboardAndPlaysItsRemoteTrack() {
    // Tile 0 opens Audio601978, whose remote track sits at row 1.
    opensFromTheDashboardAndATapPlays(0, Audio601978.class, 1, "Remote Quiet");
  }

  @Test
  public void audio601984OpensFromTheDashboardAndPlaysItsAssetTrack() {
    opensFromTheDashboardAndATapPlays(1, Audio601984.class, 0, "Still Air");
  }

  @Test
  public void assetTrackInfoShowsTheTagsWithGenreAndNoEmptySection() throws Exception {
    Audio601978 screen = Robolectric.buildActivity(Audio601978.class).setup().get();
    host.run();
    // The key/value pairs are the tags the stubbed retriever returns for this asset; year and
    // comment are left unset on purpose.
    Dialog info = AudioScreenHarness.assetTrackInfo(screen, 0, "Audio601978/playlist_0/silence.wav",
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hush",
        MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
    assertEquals("Quiet Start", AudioScreenHarness.infoText(R.id.title_text));
    assertEquals("Nobody", AudioScreenHarness.infoText(R.id.artist_text));
    assertEquals("Hush", AudioScreenHarness.infoText(R.id.album_text));
    assertEquals("Ambient", AudioScreenHarness.infoText(R.id.genre_text));
    assertEquals(View.VISIBLE, info.findViewById(R.id.genre_heading).getVisibility());
    // Only the sections this screen fills, and only with a value: no comment, year or stream.
    for (int id : new int[] {R.id.comment_heading, R.id.comment_text, R.id.year_heading, R.id.shoutcast_heading}) {
      assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }
    assertEquals("A short silent track", AudioScreenHarness.infoText(R.id.description_text));
  }
}
