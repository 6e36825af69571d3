/*
 * Follows the same steps as Audio602024MetadataCallback when the TrackInfo is null. The one
 * difference is that the spinner stops right after the reset rather than just before the dialog
 * opens. Steps run as: close the progress dialog, reset, fill, applyTrackInfo, mark
 * showingTrackInfo, show.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Runs when no metadata is available. It shows the track info dialog with only the item's title and
 * description filled in.
 */
final class Audio602024ShowRunnable
  implements Runnable
{
  final Audio602024 activity;
  final AudioItem item;

  Audio602024ShowRunnable(Audio602024 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // The getting-track-info dialog is dismissed before the track info dialog is shown.
    activity.removeDialog(Audio602024.DIALOG_ID_GETTING_TRACK_INFO);
    activity.resetTrackInfo();
    activity.stopRefreshSpinner();
    activity.trackInfoTitle = item.title;
    // These fields are blanked so no values from an earlier track appear.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio602024.DIALOG_ID_TRACK_INFO);
  }
}
