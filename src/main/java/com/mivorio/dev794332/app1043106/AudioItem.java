/*
 * Carries a track between playlists, screens and AudioService, and being Parcelable lets it travel
 * in intents and bundles. For playback, identity is type, uri and title (isSameAs), not object
 * identity, description or tags. writeToParcel and CREATOR must keep exactly the same field order.
 */
package com.mivorio.dev794332.app1043106;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (uri, with its track type) and what is shown and
 * shared about it.
 */
public class AudioItem implements Parcelable {

	/**
	 * How a track is reached. The names, lower-cased, are the strings of the
	 * {@code <id>_track_types} arrays.
	 */
	public enum TrackType {
		/** A file in the playlist's asset folder. */
		ASSET,
		/** A remote file over HTTP; it can be downloaded into the cache. */
		URL,
		/** A live stream: never downloaded. */
		STREAM,
		/** An .m3u list at a URL; the expander turns its lines into URL tracks. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type named by a track type string; an unknown name throws IllegalArgumentException. */
		static TrackType fromName(String name) {
			// Trimmed and upper-cased in the US locale, so " Stream " gives STREAM whatever the
			// device language is.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	/** An asset file name (inside the playlist's folder) or a URL. */
	public String uri;
	public String album;
	public String artist;
	public String genre;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that matches no playlist row. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.URL);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file: the live streams and the assets are never downloaded. */
	public boolean isDownloadable() {
		return trackType == TrackType.URL;
	}

	/** True when the uri is a web address that can be shared. */
	public boolean isWebUrl() {
		String u = uri == null ? "" : uri.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** The same track: same type, uri and title. */
	public boolean isSameAs(AudioItem other) {
		// equal treats two nulls as equal, so items with null titles or uris can still match.
		return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and a non-null are not, on whichever side the null is.
		return a == b || (a != null && a.isSameAs(b));
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// trackType must not be null. It travels as its enum name, and CREATOR turns it back with
		// valueOf.
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
