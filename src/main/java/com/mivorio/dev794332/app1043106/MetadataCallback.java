/*
 * A single-method callback that receives tag lookup results.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Receives the tags that AssetMetadataTask or CacheMetadataTask read, on the main thread; null
 * when the file's tags could not be read.
 */
interface MetadataCallback {

	void onTrackInfo(TrackInfo trackInfo);
}
