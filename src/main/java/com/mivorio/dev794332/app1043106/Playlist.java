/*
 * Holds an ordered list of AudioItems with a current index and the repeat and shuffle settings.
 * next and previous move that index through a play order, which is either the list order or, when
 * shuffled, a permutation built by shuffle. PlaylistExpander builds an instance from a screen's
 * parallel resource arrays, downloading .m3u entries and splicing their tracks in place.
 * PlaylistLoader writes an instance, including its current index and shuffle order, to a JSON file
 * in the app's files folder and reads it back. The shuffle order counts only while its length
 * matches the item count, otherwise positions and indexes coincide.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes that decide
 * which track comes next. A screen and the AudioService share one instance.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: a user's next, or the end of the current track. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Identifies the playlist: its owner screen's class name unless given. */
	public String id;
	public String name;
	/** The asset folder that asset tracks are read from ("" or null for the assets root). */
	public String folder;
	/** The class name of the screen that shows this playlist. */
	public String ownerClassName;
	public String description;
	public String imageUrl;
	public String link;
	public String author;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 when no track is current. Any out-of-range value is handled the same way: getCurrentItem
	 * gives null, and next and previous start from the first position of the play order.
	 */
	private int currentIndex = -1;
	/** The play order while shuffled: order[k] is the index of the k-th track to play. */
	private int[] order;

	/** True when any track of the arrays is an .m3u list that must be expanded. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array, so a type without a matching file is not looked at.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	/** Called before contentEquals; the comparison needs nothing prepared. */
	public static void prepareComparison() {
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** -1 means no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The same playlist (same id), whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id, so playlists built without an id or
		// owner are never the same playlist.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean contentEquals(Object o) {
		if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o))
			return false;
		Playlist other = (Playlist) o;
		if (other.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			// Compares pairwise by position, so the same tracks in another order are not equal.
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** The same tracks, played in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// playOrder uses each side's own shuffle state, so a shuffled playlist matches a
		// sequential one only when its order is the identity.
		return contentEquals(other) && Arrays.equals(playOrder(), other.playOrder());
	}

	public int indexOf(AudioItem item) {
		// The first match wins, so with duplicate tracks the lowest index is returned.
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.equal(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/** A new random play order, starting with the current track. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			indexes.add(i);
		// Uses Collections.shuffle's default random source, so every call gives a new order.
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// remove(Integer) removes the value, not the element at that position. Example:
			// current 2 and shuffled [3,2,0,1] give [3,0,1], then [2,3,0,1].
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		// Sized from the current item count; the order stops counting once that count changes (see
		// shuffled).
		order = new int[indexes.size()];
		for (int k = 0; k < order.length; k++)
			order[k] = indexes.get(k);
	}

	/**
	 * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it; past
	 * the last track ALL_TRACKS starts again and the others stay put. Returns false when it stays
	 * put (nothing left to play).
	 */
	public boolean next(AdvanceReason reason) {
		int n = items.size();
		if (n == 0)
			return false;
		// With no valid current track, the first track of the play order becomes current, whatever
		// the reason or repeat mode.
		if (!isValidIndex(currentIndex)) {
			currentIndex = trackAt(0);
			return true;
		}
		// Under ONE_TRACK a track that ended plays again, while a manual next still advances.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		// Steps by play-order position, not by index. With order [2,0,1] and current 0, position
		// 1+1=2 gives track 1.
		int position = positionOf(currentIndex) + 1;
		// Past the last position, false leaves the current index on the last track; only
		// ALL_TRACKS wraps to position 0.
		if (position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Moves to the previous track of the play order; before the first only ALL_TRACKS wraps. */
	public boolean previous() {
		int n = items.size();
		if (n == 0)
			return false;
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		// With 4 tracks and the current one at position 0, the step gives -1, which wraps to
		// position 3 only under ALL_TRACKS; ONE_TRACK plays no part here.
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = n - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** The indexes in play order. */
	private int[] playOrder() {
		int[] result = new int[items.size()];
		for (int k = 0; k < result.length; k++)
			result[k] = trackAt(k);
		return result;
	}

	private boolean shuffled() {
		// Shuffle applies only while the mode is SHUFFLE and the order has one entry per item;
		// otherwise position and index are the same number.
		return playlistMode == PlaylistMode.SHUFFLE && order != null && order.length == items.size();
	}

	private int trackAt(int position) {
		return shuffled() ? order[position] : position;
	}

	/**
	 * Searches the order linearly; when not shuffled the index is its own position.
	 */
	private int positionOf(int index) {
		if (shuffled()) {
			for (int k = 0; k < order.length; k++) {
				if (order[k] == index)
					return k;
			}
		}
		return index;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen. Entries of type "playlist" are
	 * fetched and expanded into their URL tracks, so a build with such entries belongs on a worker
	 * thread; cancel() may be called from another thread meanwhile.
	 */
	public static class PlaylistExpander {
		public String id;
		public String name;
		/** The playlist's folder ("AudioNNN/playlist_K"): its assets, and its name when none is given. */
		public String savePath;
		public String ownerClassName;
		public String description;
		public String imageUrl;
		public String link;
		public String author;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Parallel arrays: entry i of each describes track i. files and trackTypes bound the build
		 * loop, while titles and descriptions may be shorter or null, and their missing entries
		 * read as empty strings.
		 */
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] trackTypes = new String[0];
		/**
		 * volatile because cancel and the state queries may run on another thread than build.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/** A screen's expander: the id and owner come from ownerClassName. */
		public PlaylistExpander(Context context) {
		}

		/** A manager's expander, rebuilding the playlist of that id and name. */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Each id must name a string array; the arrays are paired by position.
		 */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/** The playlist, or null when cancelled or when a list entry could not be fetched. */
		public Playlist build() {
			// started never returns to false, so isPending stays false once a build has begun.
			started = true;
			running = true;
			try {
				Playlist p = new Playlist();
				// The id and the owner fill in for each other, so with only one given both hold
				// it; with neither, both stay null.
				p.id = id != null ? id : ownerClassName;
				p.ownerClassName = ownerClassName != null ? ownerClassName : p.id;
				// name and folder fill in for each other in the same way, from name and savePath.
				p.name = name != null ? name : savePath;
				p.folder = savePath != null ? savePath : name;
				p.description = description;
				p.imageUrl = imageUrl;
				p.link = link;
				p.author = author;
				p.loadMode = loadMode;
				p.playlistMode = playlistMode;
				p.repeatMode = repeatMode;
				for (int i = 0; i < files.length && i < trackTypes.length; i++) {
					// Cancellation is checked once per entry here and once per line inside a list
					// download.
					if (cancelled)
						return null;
					String title = entry(titles, i);
					String desc = entry(descriptions, i);
					AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
					// A list entry is replaced by its tracks at this position, so later indexes
					// shift: entries [a, list of 3, b] give 5 items with b at index 4.
					if (type == AudioItem.TrackType.PLAYLIST)
						expandList(p, files[i], title, desc);
					else
						p.items.add(new AudioItem(files[i], title, desc, type));
				}
				// The shuffle runs after all items are in, while currentIndex is still -1, so no
				// track is forced to the front.
				if (p.playlistMode == PlaylistMode.SHUFFLE)
					p.shuffle();
				// A cancel during the last entry or the shuffle still yields null.
				return cancelled ? null : p;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				running = false;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Not yet building. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		private static String entry(String[] array, int i) {
			return array != null && i < array.length ? array[i] : "";
		}

		/** Adds the tracks of the .m3u list at url; #EXTINF titles name them, else the entry's title. */
		private void expandList(Playlist p, String url, String title, String desc) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 15 s per read; a timeout arrives as an IOException and fails the
			// build.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				// Any response code other than 200 fails the build through the IOException.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
				String trackTitle = null;
				// Stops early on cancel; the tracks already added stay in p, but build then
				// returns null.
				for (String line; (line = in.readLine()) != null && !cancelled; ) {
					line = line.trim();
					// The title is the text after the first comma: "#EXTINF:123,Artist - Song"
					// gives "Artist - Song". An #EXTINF line without a comma is skipped, like any
					// other line starting with '#'.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						trackTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative lines resolve against the list's URL: "b.mp3" in a list at
						// .../a/list.m3u becomes .../a/b.mp3, while absolute URLs stay as they
						// are.
						String uri = new URL(new URL(url), line).toString();
						p.items.add(new AudioItem(uri, trackTitle != null ? trackTitle : title, desc, AudioItem.TrackType.URL));
						// A title names only the next track, so a track with no #EXTINF of its own
						// takes the entry's title.
						trackTitle = null;
					}
				}
			} finally {
				conn.disconnect();
			}
		}
	}

	/**
	 * Writes a playlist to a JSON file in the app's files folder, with the time it was saved, and
	 * reads it back. The state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile so a CANCELLED set by another thread is seen by the read loop.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist read or written was saved, in ms. */
		public long lastModified;
		private Playlist playlist;

		/** A loader that reads. */
		public PlaylistLoader() {
		}

		/** A loader that writes p. */
		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** Reads the file; a file that is no playlist leaves the loader failed. */
		public void load(Context context, String file) throws IOException {
			// A loader already cancelled does nothing and leaves its playlist as it was.
			if (!begin())
				return;
			InputStream in = null;
			try {
				in = new FileInputStream(new File(context.getFilesDir(), file));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				// Reads until the stream ends (read gives -1) or a cancel arrives; a cancel leaves
				// the state CANCELLED and the playlist untouched.
				for (int n; (n = in.read(buf)) > 0 && !isCancelled(); )
					out.write(buf, 0, n);
				if (isCancelled())
					return;
				// Malformed JSON, a missing key or an unknown enum name (valueOf throws
				// IllegalArgumentException) ends in FAILED without throwing; only I/O errors
				// propagate.
				JSONObject json = new JSONObject(out.toString("UTF-8"));
				playlist = fromJson(json);
				lastModified = json.getLong("savedAt");
				end(LoaderState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				end(LoaderState.FAILED);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			} finally {
				if (in != null)
					in.close();
			}
		}

		/** The playlist read by load. */
		public Playlist createPlaylist(Context context) {
			// For a writing loader this is the constructor's playlist; for a reading loader it is
			// null until a load has set it.
			return playlist;
		}

		/** Writes the playlist, replacing the file only once it is complete. */
		public void save(Context context, String file) throws IOException {
			if (!begin())
				return;
			File target = new File(context.getFilesDir(), file);
			// The .tmp sibling lives in the same folder as the target, so the rename stays within
			// one directory.
			File temp = new File(context.getFilesDir(), file + ".tmp");
			try {
				// The same millisecond value goes into the file and into lastModified, so a later
				// load reports exactly this time.
				lastModified = System.currentTimeMillis();
				JSONObject json = toJson(playlist);
				json.put("savedAt", lastModified);
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				// When the rename fails, the .tmp file stays behind and the next save truncates
				// it.
				if (!temp.renameTo(target))
					throw new IOException("cannot replace " + target);
				end(LoaderState.FINISHED);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				// JSON errors are wrapped so that callers only handle IOException.
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * CANCELLED is sticky: begin refuses to start and end never overwrites it.
		 */
		private synchronized boolean begin() {
			if (state == LoaderState.CANCELLED)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void end(LoaderState s) {
			if (state != LoaderState.CANCELLED)
				state = s;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject o = new JSONObject();
			// Null strings are written as JSON null so that str reads them back as null, not as
			// the text "null".
			o.put("id", orNull(p.id)).put("name", orNull(p.name)).put("folder", orNull(p.folder))
					.put("ownerClassName", orNull(p.ownerClassName)).put("description", orNull(p.description))
					.put("imageUrl", orNull(p.imageUrl)).put("link", orNull(p.link)).put("author", orNull(p.author))
					.put("loadMode", p.loadMode.name()).put("repeatMode", p.repeatMode.name())
					.put("playlistMode", p.playlistMode.name()).put("currentIndex", p.currentIndex);
			// The shuffle order is stored even in SEQUENTIAL mode, so a playlist loaded and then
			// switched to SHUFFLE reuses it while the item count still matches.
			if (p.order != null) {
				JSONArray order = new JSONArray();
				for (int i : p.order)
					order.put(i);
				o.put("order", order);
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", orNull(item.uri)).put("title", orNull(item.title))
						.put("description", orNull(item.description)).put("trackType", item.trackType.name())
						.put("album", orNull(item.album)).put("artist", orNull(item.artist)).put("genre", orNull(item.genre)));
			}
			return o.put("items", items);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			p.id = str(o, "id");
			p.name = str(o, "name");
			p.folder = str(o, "folder");
			p.ownerClassName = str(o, "ownerClassName");
			p.description = str(o, "description");
			p.imageUrl = str(o, "imageUrl");
			p.link = str(o, "link");
			p.author = str(o, "author");
			// Enum names must match exactly; a name with no matching constant fails the load.
			p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.playlistMode = PlaylistMode.valueOf(o.getString("playlistMode"));
			// currentIndex is taken as stored, with no range check against the items.
			p.currentIndex = o.getInt("currentIndex");
			JSONArray order = o.optJSONArray("order");
			if (order != null) {
				p.order = new int[order.length()];
				for (int k = 0; k < p.order.length; k++)
					p.order[k] = order.getInt(k);
			}
			JSONArray items = o.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject j = items.getJSONObject(i);
				AudioItem item = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
						AudioItem.TrackType.valueOf(j.getString("trackType")));
				item.album = str(j, "album");
				item.artist = str(j, "artist");
				item.genre = str(j, "genre");
				p.items.add(item);
			}
			return p;
		}

		private static Object orNull(String s) {
			return s == null ? JSONObject.NULL : s;
		}

		private static String str(JSONObject o, String key) throws JSONException {
			// isNull is true for a missing key as well as for an explicit null, so both give null.
			return o.isNull(key) ? null : o.getString(key);
		}
	}
}
