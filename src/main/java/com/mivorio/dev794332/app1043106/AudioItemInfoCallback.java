/*
 * A metadata callback that fills the activity's track-info fields from the audio item and the
 * returned TrackInfo. It then refreshes the view, stops the spinner, and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev794332.app1043106;

final class AudioItemInfoCallback implements MetadataCallback
{

    private final Audio601999 activity;
    private final AudioItem audioItem;

    AudioItemInfoCallback( final Audio601999 activity,
                           final AudioItem audioItem )
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        activity.removeDialog( 3 );
        activity.clearTrackInfo();
        activity.trackTitle = audioItem.title;
        // A null trackInfo leaves artist, album and year empty.
        if ( null != trackInfo )
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        // The view is refreshed before dialog 2 is shown, so the dialog opens with the new values.
        activity.updateTrackInfoView();
        activity.trackInfoShowing = true;
        activity.stopRefreshSpinner();
        activity.showDialog( 2 );
    }

}
