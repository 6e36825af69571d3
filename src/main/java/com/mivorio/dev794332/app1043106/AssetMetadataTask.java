/*
 * Reads an asset's tags with MediaMetadataRetriever off the UI thread and hands the TrackInfo, or
 * null on failure, to the callback on the UI thread. The retriever and the descriptor are released
 * in every case.
 */
package com.mivorio.dev794332.app1043106;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its descriptor (which it closes). The asset must be
 * stored uncompressed for the descriptor to open.
 */
final class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

	private final MetadataCallback callback;

	AssetMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length pick the asset's byte range inside the file that the
			// descriptor points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			CacheMetadataTask.release(retriever);
			try {
				descriptor.close();
			} catch (IOException ignored) {
				// nothing was written
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
