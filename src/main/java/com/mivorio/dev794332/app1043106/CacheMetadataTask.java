/*
 * Reads a file's tags with MediaMetadataRetriever in the background and delivers a TrackInfo, or
 * null on failure, to the callback on the main thread.
 */
package com.mivorio.dev794332.app1043106;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (executed with its http(s) URL) or of a cached or local file
 * (its path or file: URI).
 */
final class CacheMetadataTask extends InfoLoadTask<String, TrackInfo> {

	private final MetadataCallback callback;

	CacheMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// http and https URLs use the overload that also takes request headers, here an empty
			// map.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				// A file: URI is reduced to its path because this overload takes a path, not a URI
				// string.
				retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released before the result leaves doInBackground, so TrackInfo gets
			// only what its constructor read.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}

	/**
	 * Static so that other tasks can reuse it; release() declares IOException, which is swallowed
	 * here.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
			// released all the same
		}
	}
}
