/*
 * A Runnable that shows track info using only the item's title and description and clears every
 * other field. It runs the same steps as AudioItemInfoCallback with a null trackInfo, except that
 * the spinner is stopped before the fields are set.
 */
package com.mivorio.dev794332.app1043106;

final class ShowAudioItemTask implements Runnable
{

    private final Audio601999 activity;
    private final AudioItem audioItem;

    ShowAudioItemTask( final Audio601999 activity,
                       final AudioItem audioItem )
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        activity.clearTrackInfo();
        activity.stopRefreshSpinner();
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        // The view is refreshed before the showing flag is set and dialog 2 is opened.
        activity.updateTrackInfoView();
        activity.trackInfoShowing = true;
        activity.showDialog( 2 );
    }

}
