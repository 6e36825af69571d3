/*
 * Closes the progress dialog, resets the track info fields and fills them: title and description
 * from the item, artist, album and year from the TrackInfo. It then applies them, sets
 * showingTrackInfo, stops the spinner and shows the track info dialog, in that order.
 */
package com.mivorio.dev794332.app1043106;

final class Audio602024MetadataCallback
  implements MetadataCallback
{
  final Audio602024 activity;
  final AudioItem item;

  Audio602024MetadataCallback(Audio602024 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The getting-track-info dialog is removed before the track info dialog is shown at the end.
    activity.removeDialog(Audio602024.DIALOG_ID_GETTING_TRACK_INFO);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null trackInfo clears the fields, so no values from the previous track remain.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.stopRefreshSpinner();
    activity.showDialog(Audio602024.DIALOG_ID_TRACK_INFO);
  }
}
