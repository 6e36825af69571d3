package com.mivorio.dev794332.app1043106;

final class Audio601984LoadListener implements MetadataTask.LoadListener {
	final Audio601984 activity;
	final AudioItem item;
	
	Audio601984LoadListener(Audio601984 _activity, AudioItem _item) {
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack r) {
		activity.handleResolvedTrack(item, r);
	}
	
	@Override
	public final void onLoadFailed(String s, int i) {
		// Only status codes -3 and -1 keep their message; all other codes are dropped.
		if (i == -3 || i == -1) {
			activity.trackStatusMessage = s;
		}
	}
}
