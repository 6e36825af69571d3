package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTheScreensTracksAndTapAndLongPressReportTheirIndex() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity,
				R.array.Audio601999_track_files, R.array.Audio601999_track_titles,
				R.array.Audio601999_track_descriptions, R.array.Audio601999_track_types).build();
		playlist.setCurrentIndex(1);
		final List<Integer> clicks = new ArrayList<>();
		final List<Integer> menus = new ArrayList<>();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				clicks.add(position);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void buildContextMenu(ContextMenu contextMenu, int position) {
				menus.add(position);
			}
		}, playlist, R.layout.audio_list_row_audio601999));
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Silent Evening", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		assertEquals("A silent track over HTTP", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
		assertTrue(row.isActivated());
		assertFalse(list.getChildAt(0).isActivated());

		list.getChildAt(2).performClick();
		list.getChildAt(2).performLongClick();
		assertEquals(List.of(2), clicks);
		assertEquals(List.of(2), menus);
	}
}
