/*
 * Drives the Audio602024 activity under Robolectric, with AudioScreenHarness standing in for the
 * host: the harness binds its own AudioService and hands on queued service starts only when run()
 * is called. Each test therefore calls host.run() after setup and again after every tap before
 * asserting. One test taps the second row and checks the player controls. The other opens the info
 * dialog for the first row, whose asset has tags registered on the shadow metadata retriever.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio602024 opens, lists its tracks, a tap plays one through AudioService; an asset's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio602024Test {
	/**
	 * Field initializers run in declaration order, so the harness installs its media info provider
	 * and bindService mapping before the activity below is set up and binds.
	 */
	private final AudioScreenHarness host = new AudioScreenHarness();
	private final Audio602024 screen = Robolectric.buildActivity(Audio602024.class).setup().get();

	@Test
	public void opensListsAndPlaysTappedTrack() {
		host.run();
		// The list must hold exactly three tracks.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		View row = AudioScreenHarness.row(screen, 1);
		assertEquals("Empty Hall", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

		// The click only queues service starts; the following run() delivers them to the harness's
		// AudioService.
		row.performClick();
		host.run();

		assertEquals(AudioService.State.Playing, host.service.getState());
		assertEquals("Empty Hall", AudioScreenHarness.text(screen, R.id.track_title));
		// Both this text and the seek bar maximum come from the 180000 ms duration the harness
		// gives every source: 180000 ms is 180 s, shown as 3:00, and the bar's maximum is the
		// duration in milliseconds.
		assertEquals("3:00", AudioScreenHarness.text(screen, R.id.time_total));
		assertEquals(180000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// While playing, the pause button shows and the play button is gone.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void assetTrackInfoShowsTheFileTagsWithYearAndNoEmptySection() throws Exception {
		host.run();
		// Tags are given as key, value pairs; no title or description tag is given, so the title
		// and description checked below do not come from these tags.
		Dialog info = AudioScreenHarness.assetTrackInfo(screen, 0, "Audio602024/playlist_5/silence.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999",
				MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		assertEquals("Empty Room", AudioScreenHarness.infoText(R.id.title_text));
		assertEquals("Nobody", AudioScreenHarness.infoText(R.id.artist_text));
		assertEquals("1999", AudioScreenHarness.infoText(R.id.year_text));
		assertEquals("A short silent track", AudioScreenHarness.infoText(R.id.description_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
		// These headings must be hidden even though a genre tag is registered above.
		for (int id : new int[] {R.id.album_heading, R.id.shoutcast_heading, R.id.genre_heading, R.id.comment_heading}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
	}
}
