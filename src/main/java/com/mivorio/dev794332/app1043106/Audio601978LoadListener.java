package com.mivorio.dev794332.app1043106;

final class Audio601978LoadListener implements MetadataTask.LoadListener {
	final Audio601978 activity;
	final AudioItem item;
	
	Audio601978LoadListener(Audio601978 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		activity.handleResolvedTrack(item, resolvedTrack);
	}
	
	@Override
	public final void onLoadFailed(String url, int errorCode) {
		// Only a bad or missing status page keeps its URL; all other codes are dropped.
		if (errorCode == MetadataTask.BAD_STATUS_PAGE || errorCode == MetadataTask.NO_STATUS_PAGE) {
			activity.lastBadUrl = url;
		}
	}
}
