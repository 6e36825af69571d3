package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio602024 opens, lists its tracks, and a tap plays one through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio602024Test {
	@Test
	public void opensListsAndPlaysTappedTrack() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));

		Audio602024 screen = Robolectric.buildActivity(Audio602024.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
		assertEquals("Empty Hall", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());

		row.itemView.performClick();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			service.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Empty Hall", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("3:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		assertEquals(180000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}
}
