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
}
