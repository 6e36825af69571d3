package com.mivorio.dev794332.app1043106;

/**
 * Runs when no metadata is available. It shows dialog 2 with only the item's title and description
 * filled in.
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
    // Dialog 3 is dismissed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.hideRefreshItem();
    activity.trackInfoTitle = item.title;
    // These fields are blanked so no values from an earlier track appear.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
