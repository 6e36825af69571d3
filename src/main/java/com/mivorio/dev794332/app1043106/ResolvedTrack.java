/*
 * Parses a status line into six counters and the song title; callers get null for a page that
 * doesn't parse, or the shared empty instance.
 */
package com.mivorio.dev794332.app1043106;

/**
 * What a SHOUTcast v1 server's status page (/7.html) tells about its live stream: one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class ResolvedTrack {

	/**
	 * All six figures are 0 and the title is empty, so streamStatus reads as off the air.
	 */
	private static final ResolvedTrack EMPTY = new ResolvedTrack(new int[6], "");

	final int currentListeners;
	/** Non-zero while the source is on the air. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbps. */
	final int bitrate;
	private final String songTitle;

	private ResolvedTrack(int[] numbers, String songTitle) {
		currentListeners = numbers[0];
		streamStatus = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The one "nothing known" result; the screens compare it by identity. */
	static ResolvedTrack empty() {
		return EMPTY;
	}

	/** The current song, "" when none; never null. */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * The figures of a status page, or null when the page doesn't hold the line. The song title
	 * comes last and may contain commas.
	 */
	static ResolvedTrack parse(String page) {
		// Tags are stripped first so the line can be read straight from the HTML page. The limit
		// of 7 keeps commas in the title: "3,1,5,100,3,128,A, B" gives title "A, B".
		String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (parts.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// A field among the first six that is not a number, an empty one for example,
				// rejects the whole page.
				numbers[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ResolvedTrack(numbers, parts[6].trim());
	}
}
