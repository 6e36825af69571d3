package com.mivorio.dev794332.app1043106;

/**
 * Passes metadata task results to the activity it was built with.
 */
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
        activity.showTrackInfo( audioItem, resolvedTrack );
    }

    @Override
    public final void onLoadFailed( final String html,
                               final int result )
    {
        // Only results -3 and -1 keep the html on the activity; other errors are dropped.
        if ( -3 == result
            || -1 == result )
        {
            activity.lastBadHtml = html;
        }
    }

}
