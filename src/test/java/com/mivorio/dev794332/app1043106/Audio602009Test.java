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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Audio602009 opens from the dashboard, its manager expands the playlist, and a tap plays a track. */
@RunWith(RobolectricTestRunner.class)
public class Audio602009Test {
	@Test
	public void opensExpandsListsAndPlaysTappedTrack() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
		// The track arrays name the .m3u list on this fixed loopback port.
		HttpServer server = bind8089();
		server.createContext("/Audio602009/list.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:-1,Soft Echo\nremote.wav\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
			RecyclerView items = (RecyclerView) dashboard.findViewById(R.id.recycler);
			items.scrollToPosition(4);
			shadowOf(Looper.getMainLooper()).idle();
			items.findViewHolderForAdapterPosition(4).itemView.performClick();
			Intent opened = shadowOf(dashboard).getNextStartedActivity();
			Audio602009 screen = Robolectric.buildActivity(Audio602009.class, opened).setup().get();
			runStartedServices(app, service);

			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			assertEquals(3, list.getAdapter().getItemCount());
			RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
			assertEquals("Soft Echo", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());

			row.itemView.performClick();
			runStartedServices(app, service);

			assertEquals(AudioService.State.Playing, service.getState());
			assertEquals("Soft Echo", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
			assertEquals("3:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
			assertEquals(180000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		} finally {
			server.stop(0);
		}
	}

	/** Other test runs may hold the port for a moment: retry briefly. */
	private static HttpServer bind8089() throws Exception {
		for (int attempt = 0; ; attempt++) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
			} catch (BindException e) {
				if (attempt == 50) throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Hands each started intent to its service, as the system would: the manager's worker, or AudioService. */
	private static void runStartedServices(Application app, AudioService service) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			String name = started.getComponent().getClassName();
			if (name.equals(Audio602009_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Audio602009_PlaylistManager.class, started).create().handleIntent().destroy();
			else if (name.equals(AudioService.class.getName()))
				service.onStartCommand(started, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
