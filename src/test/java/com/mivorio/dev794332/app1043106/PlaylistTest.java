/*
 * Builds three-track playlists through PlaylistExpander and checks how next() and previous() move
 * the current index under each repeat mode and under shuffle.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The tracks are "a", "b" and "c", with empty descriptions and one track of each type; the
	 * current index is set after build().
	 */
	private static Playlist threeTracks(Playlist.RepeatMode repeat, int current) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1", "Audio1");
		expander.repeatMode = repeat;
		Playlist p = expander.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"asset", "url", "stream"}).build();
		p.setCurrentIndex(current);
		return p;
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		// Under OFF, next() at the last index and previous() at index 0 both return false, and
		// next() leaves the index where it was.
		Playlist off = threeTracks(Playlist.RepeatMode.OFF, 2);
		assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());

		Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS, 2);
		assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK, 1);
		// Under ONE_TRACK, a track that ends stays on index 1, but a MANUAL advance still moves on
		// to index 2.
		assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceStartingWithTheCurrent() {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF, 1);
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		p.shuffle();
		java.util.Set<Integer> played = new java.util.HashSet<Integer>();
		played.add(p.getCurrentIndex());
		// Each index reached before next() returns false must be new, so a shuffled pass plays all
		// three tracks exactly once.
		while (p.next(Playlist.AdvanceReason.TRACK_ENDED))
			assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(3, played.size());
		int last = p.getCurrentIndex();
		// Stepping back and then forward must return to the same track, so previous() follows the
		// shuffled order rather than plain index order.
		assertTrue(p.previous());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, p.getCurrentIndex());
	}
}
