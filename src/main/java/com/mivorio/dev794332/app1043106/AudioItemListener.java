/*
 * A metadata load listener that hands a resolved track to the activity's showTrackInfo. On a
 * failed load it records the url in lastBadUrl only for the bad or missing status-page errors.
 */
package com.mivorio.dev794332.app1043106;

final class AudioItemListener implements MetadataTask.LoadListener
{

    final Audio601999 activity;
    final AudioItem audioItem;

    AudioItemListener( final Audio601999 activity,
                       final AudioItem audioItem )
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackResolved( final ResolvedTrack resolvedTrack )
    {
        // All display work for a resolved track is done by the activity.
        activity.showTrackInfo( audioItem, resolvedTrack );
    }

    @Override
    public final void onLoadFailed( final String url,
                               final int errorCode )
    {
        // Only these two errors keep the url on the activity; other errors are dropped.
        if ( MetadataTask.BAD_STATUS_PAGE == errorCode
            || MetadataTask.NO_STATUS_PAGE == errorCode )
        {
            activity.lastBadUrl = url;
        }
    }

}
