package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void expandedPlaylistWrittenByTheLoaderReadsBackEqual() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:-1,First\none.mp3\n\nhttp://127.0.0.1:1/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Playlist p;
		try {
			String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1", "Audio1/playlist_2");
			expander.author = "A";
			expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
			p = expander.setTracks(new String[] {"a.mp3", list}, new String[] {"Asset", "List"},
					new String[] {"d1", "d2"}, new String[] {"asset", "playlist"}).build();
		} finally {
			server.stop(0);
		}
		assertEquals(3, p.size());
		assertEquals("First", p.getItem(1).title);
		assertEquals("List", p.getItem(2).title);
		assertTrue(p.getItem(1).isDownloadable());
		p.setCurrentIndex(2);

		Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
		writer.save(context, "Audio1_playlist.json");
		Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
		reader.load(context, "Audio1_playlist.json");
		assertFalse(reader.hasFailed());
		Playlist back = reader.createPlaylist(context);

		assertTrue(back.contentEquals(p));
		assertTrue(back.hasSameOrder(p));
		assertEquals(writer.lastModified, reader.lastModified);
		assertEquals(2, back.getCurrentIndex());
		assertEquals("Audio1/playlist_2", back.folder);
		assertEquals("A", back.author);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, back.playlistMode);
	}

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
		while (p.next(Playlist.AdvanceReason.TRACK_ENDED))
			assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(3, played.size());
		int last = p.getCurrentIndex();
		assertTrue(p.previous());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, p.getCurrentIndex());
	}
}
