package com.mivorio.dev794332.app1043106;

final class Audio601984LoadListener implements MetadataTask.LoadListener {
	final Audio601984 activity;
	final AudioItem item;
	
	Audio601984LoadListener(Audio601984 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		activity.handleResolvedTrack(item, resolvedTrack);
	}
	
	@Override
	public final void onLoadFailed(String url, int errorCode) {
		// Only error codes -3 and -1 keep their URL; all other codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadUrl = url;
		}
	}
}
