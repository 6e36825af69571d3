/*
 * Reads the title, artist, album, year and genre from a MediaMetadataRetriever whose data source
 * has already been set, and holds them as final strings that are never null.
 */
package com.mivorio.dev794332.app1043106;

import android.media.MediaMetadataRetriever;

/**
 * The tags embedded in an audio file; a missing tag is "".
 */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;
	final String genre;

	/** The tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", and surrounding whitespace is trimmed, so callers can test for
		// an empty tag with isEmpty() alone.
		return value == null ? "" : value.trim();
	}
}
