/*
 * Fetches a stream server's status page in the background and hands the outcome to a LoadListener
 * on the main thread. doInBackground records the URL and an error code in fields. onPostExecute
 * reads them afterwards, so the two run in order under AsyncTask's handoff. An error code of 0
 * means success. Every failure still ends in onTrackResolved: a failure whose cause lasts passes
 * ResolvedTrack.empty(), and an unreachable server passes null.
 */
package com.mivorio.dev794332.app1043106;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream on its SHOUTcast v1 server: reads the status page /7.html at the stream
 * URL's scheme, host and port. Executed with the stream URL.
 */
final class MetadataTask extends InfoLoadTask<String, ResolvedTrack> {

	/** The server has no status page: the URL is no SHOUTcast v1 stream. Lasting. */
	static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached or read. May pass. */
	private static final int UNREACHABLE = -2;
	/** The status page holds no status line. Lasting. */
	static final int BAD_STATUS_PAGE = -3;

	/** Called on the main thread, onLoadFailed first when the lookup failed. */
	interface LoadListener {

		/**
		 * Always called once: the stream's figures; ResolvedTrack.empty() when the stream has
		 * no readable status page, null when the server could not be read.
		 */
		void onTrackResolved(ResolvedTrack resolvedTrack);

		/** The URL given to execute() and why its lookup failed: -1, -2 or -3. */
		void onLoadFailed(String url, int errorCode);
	}

	private final LoadListener listener;
	private String url;
	/**
	 * Stays 0 on success; the background thread writes it, and onPostExecute reads it after
	 * doInBackground returns.
	 */
	private int errorCode;

	MetadataTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ResolvedTrack doInBackground(String... urls) {
		url = urls[0];
		URL statusPage;
		try {
			URL stream = new URL(url);
			statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			// A URL that cannot be parsed is reported as having no status page, a lasting failure.
			errorCode = NO_STATUS_PAGE;
			return ResolvedTrack.empty();
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// Separate 15-second limits apply to connecting and to reading; hitting either raises
			// an IOException, which counts as unreachable.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// v1 servers send the audio itself, not the page, to a player's user agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200 counts as no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = NO_STATUS_PAGE;
					return ResolvedTrack.empty();
				}
				// The page is one short line: read no more than 4 KB.
				char[] buffer = new char[4096];
				int length = 0;
				// ISO-8859-1 maps every byte to one char, so no byte sequence can fail to decode.
				Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1);
				// Reads until the buffer is full or the stream ends; anything past 4096 chars is
				// ignored.
				for (int n; length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) != -1; ) {
					length += n;
				}
				// ResolvedTrack.parse returns null when the text holds no status line, which is
				// recorded as a bad page.
				ResolvedTrack track = ResolvedTrack.parse(new String(buffer, 0, length));
				if (track == null) {
					errorCode = BAD_STATUS_PAGE;
					return ResolvedTrack.empty();
				}
				return track;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// An IOException from opening, the status code or reading ends here with a null
			// result.
			errorCode = UNREACHABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ResolvedTrack resolvedTrack) {
		// onLoadFailed runs before onTrackResolved, and only when an error was recorded.
		if (errorCode != 0) {
			listener.onLoadFailed(url, errorCode);
		}
		listener.onTrackResolved(resolvedTrack);
	}
}
