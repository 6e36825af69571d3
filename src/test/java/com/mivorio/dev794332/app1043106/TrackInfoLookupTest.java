/*
 * Runs a MetadataTask against a loopback server whose /7.html path answers with a given page. It
 * records the listener's calls in order and then appends the URL. The test shows that a page
 * reporting an ICY 404 status leads to onLoadFailed with the URL and -3, followed by
 * onTrackResolved with ResolvedTrack.empty().
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

	/** Runs the live lookup of a stream on a loopback server whose /7.html answers page. */
	private static List<Object> lookUpStream(String page) throws Exception {
		// Port 0 lets the system pick a free port, which getAddress() reports below.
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
			// The task is given this stream URL on the server's host and port; the server answers
			// only /7.html and returns 404 for any other path.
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
			// get() waits for the background work to finish; idling the main looper then runs the
			// completion step, where the listener gets called.
			task.get();
			shadowOf(Looper.getMainLooper()).idle();
			// The URL is appended last, at index 3, so it can be compared with the URL the
			// listener received at index 0.
			calls.add(url);
		} finally {
			server.stop(0);
		}
		return calls;
	}

	@Test
	public void badStatusPageReportsTheUrlThenEmpty() throws Exception {
		List<Object> calls = lookUpStream("<html><body>ICY 404 Resource Not Found</body></html>");
		assertEquals(4, calls.size());
		assertEquals(calls.get(3), calls.get(0));
		assertEquals(-3, calls.get(1));
		// The resolved track is the very same object that ResolvedTrack.empty() returns, not just
		// an equal one.
		assertSame(ResolvedTrack.empty(), calls.get(2));
	}
}
