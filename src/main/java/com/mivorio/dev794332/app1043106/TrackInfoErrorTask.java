/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev794332.app1043106;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{

    private final Audio601999 activity;

    TrackInfoErrorTask( final Audio601999 activity )
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        Toast.makeText( activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG ).show();
    }

}
