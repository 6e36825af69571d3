package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	/** Runs the live lookup of a stream on a loopback server whose /7.html answers page. */
	private static List<Object> lookUpStream(String page) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final List<Object> calls = new ArrayList<>();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream?x=1";
			MetadataTask task = new MetadataTask(new MetadataTask.LoadListener() {
				@Override
				public void onTrackResolved(ResolvedTrack resolvedTrack) {
					calls.add(resolvedTrack);
				}

				@Override
				public void onLoadFailed(String failedUrl, int errorCode) {
					calls.add(failedUrl);
					calls.add(errorCode);
				}
			});
			task.execute(url);
			task.get();
			shadowOf(Looper.getMainLooper()).idle();
			calls.add(url);
		} finally {
			server.stop(0);
		}
		return calls;
	}

	@Test
	public void statusPageFillsResolvedTrack() throws Exception {
		List<Object> calls = lookUpStream("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
		assertEquals(2, calls.size());
		ResolvedTrack track = (ResolvedTrack) calls.get(0);
		assertEquals(12, track.currentListeners);
		assertEquals(1, track.streamStatus);
		assertEquals(40, track.peakListeners);
		assertEquals(100, track.maxListeners);
		assertEquals(9, track.uniqueListeners);
		assertEquals(128, track.bitrate);
		assertEquals("Band - Song, live", track.getSongTitle());
	}

	@Test
	public void badStatusPageReportsTheUrlThenEmpty() throws Exception {
		List<Object> calls = lookUpStream("<html><body>ICY 404 Resource Not Found</body></html>");
		assertEquals(4, calls.size());
		assertEquals(calls.get(3), calls.get(0));
		assertEquals(-3, calls.get(1));
		assertSame(ResolvedTrack.empty(), calls.get(2));
	}

	@Test
	public void assetLookupReadsTheAssetTags() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio602002/playlist_3/silence.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		final TrackInfo[] result = new TrackInfo[1];
		AssetMetadataTask task = new AssetMetadataTask(new MetadataCallback() {
			@Override
			public void onTrackInfo(TrackInfo trackInfo) {
				result[0] = trackInfo;
			}
		});
		task.execute(afd);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Silence", result[0].title);
		assertEquals("Nobody", result[0].artist);
		assertEquals("", result[0].album);
		assertEquals("2020", result[0].year);
	}
}
