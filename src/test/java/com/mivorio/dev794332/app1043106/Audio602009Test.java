/*
 * Robolectric test that serves an M3U playlist from a loopback server on port 8089, opens
 * Audio602009 from dashboard tile 4 and checks that its expanded list has three rows with "Soft
 * Echo" last. It then taps that row and checks that AudioService plays it with the controls
 * updated.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio602009 opens from the dashboard, its manager expands the playlist, and a tap plays a track. */
@RunWith(RobolectricTestRunner.class)
public class Audio602009Test {
	@Test
	public void opensExpandsListsAndPlaysTappedTrack() throws Exception {
		AudioScreenHarness host = new AudioScreenHarness();
		HttpServer server = AudioScreenHarness.bind8089();
		// The EXTINF duration of -1 marks an entry of unknown length; the player still reports
		// 3:00, so the shown length comes from the audio and not from the playlist.
		AudioScreenHarness.serve(server, "/Audio602009/list.m3u", "#EXTM3U\n#EXTINF:-1,Soft Echo\nremote.wav\n");
		server.start();
		try {
			Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
			RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.recycler);
			// Tile 4 is scrolled into view and idled so its view holder exists before the click.
			items.scrollToPosition(4);
			AudioScreenHarness.idle();
			items.findViewHolderForAdapterPosition(4).itemView.performClick();
			Intent opened = shadowOf(dashboard).getNextStartedActivity();
			Audio602009 screen = Robolectric.buildActivity(Audio602009.class, opened).setup().get();
			host.run();

			// One served entry expands to three rows, and the served track appears at row 2.
			assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
			View row = AudioScreenHarness.row(screen, 2);
			assertEquals("Soft Echo", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

			row.performClick();
			host.run();

			assertEquals(AudioService.State.Playing, host.service.getState());
			assertEquals("Soft Echo", AudioScreenHarness.text(screen, R.id.track_title));
			assertEquals("3:00", AudioScreenHarness.text(screen, R.id.time_total));
			assertEquals(180000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		} finally {
			// The server is always stopped, so later tests can bind port 8089 again.
			server.stop(0);
		}
	}
}
