/*
 * Routes a metadata task's outcome back to one Audio602009 activity. A resolved track goes to
 * showTrackInfo together with the item this listener was created for, and a failure may record the
 * failing URL on the activity.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Listener that hands a resolved track back to the activity and keeps the
 * stream URL for some failure codes.
 */
final class Audio602009LoadListener implements MetadataTask.LoadListener {
	/**
	 * Holds the activity and the item that was being resolved.
	 */
	final Audio602009 activity; final AudioItem item;
	Audio602009LoadListener(final Audio602009 activity, final AudioItem item)
	{this.activity = activity; this.item = item;}

	@Override
	public final void onTrackResolved(final ResolvedTrack track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onLoadFailed(final String url, final int errorCode) {
		// The URL is kept only for these two codes; other failures leave lastMetadataUrl as it
		// was.
		if ((MetadataTask.BAD_STATUS_PAGE == errorCode) ||
				(MetadataTask.NO_STATUS_PAGE == errorCode)) {
			// Overwrites any URL kept by an earlier failure.
			activity.lastMetadataUrl = url;
		}
	}
}
