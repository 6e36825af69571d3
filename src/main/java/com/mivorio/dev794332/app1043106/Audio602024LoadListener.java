/*
 * Passes a metadata task's outcome to one Audio602024 activity. showTrackInfo receives the
 * resolved track with the bound item, and a status-page failure stores the URL in lastBadUrl.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Metadata listener bound to one activity and one item.
 */
final class Audio602024LoadListener
  implements MetadataTask.LoadListener
{
  final Audio602024 activity;
  final AudioItem item;

  Audio602024LoadListener(Audio602024 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackResolved(ResolvedTrack track)
  {
    activity.showTrackInfo(item, track);
  }
  
  @Override
  public final void onLoadFailed(String url, int errorCode)
  {
    // Only a bad or missing status page keeps the stream URL. All other errors are ignored.
    if ((errorCode == MetadataTask.BAD_STATUS_PAGE) || (errorCode == MetadataTask.NO_STATUS_PAGE)) {
      // Replaces any URL stored by an earlier failure.
      activity.lastBadUrl = url;
    }
  }
}
