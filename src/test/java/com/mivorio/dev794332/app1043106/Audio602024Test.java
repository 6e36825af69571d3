package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio602024 opens, lists its tracks, a tap plays one through AudioService; an asset's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio602024Test {
	private final AudioScreenHarness host = new AudioScreenHarness();
	private final Audio602024 screen = Robolectric.buildActivity(Audio602024.class).setup().get();

	@Test
	public void opensListsAndPlaysTappedTrack() {
		host.run();
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		View row = AudioScreenHarness.row(screen, 1);
		assertEquals("Empty Hall", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

		row.performClick();
		host.run();

		assertEquals(AudioService.State.Playing, host.service.getState());
		assertEquals("Empty Hall", AudioScreenHarness.text(screen, R.id.track_title));
		assertEquals("3:00", AudioScreenHarness.text(screen, R.id.time_total));
		assertEquals(180000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void assetTrackInfoShowsTheFileTagsWithYearAndNoEmptySection() throws Exception {
		host.run();
		// The screen opens its own descriptor of the asset: tags are keyed by the asset's offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio602024/playlist_5/silence.wav")) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		}
		try {
			screen.onContextItemSelected(AudioScreenHarness.contextItem(screen, 0, 6));
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			AudioScreenHarness.awaitTrackInfo();
		} finally {
			DataSource.reset();
		}
		assertEquals("Empty Room", AudioScreenHarness.infoText(R.id.title_text));
		assertEquals("Nobody", AudioScreenHarness.infoText(R.id.artist_text));
		assertEquals("1999", AudioScreenHarness.infoText(R.id.year_text));
		assertEquals("A short silent track", AudioScreenHarness.infoText(R.id.description_text));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
		for (int id : new int[] {R.id.album_heading, R.id.shoutcast_heading, R.id.genre_heading, R.id.comment_heading}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
	}
}
