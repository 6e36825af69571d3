/*
 * Calls SetRingtoneService.onHandleIntent directly with an asset audio item, its folder and a
 * ringtone type, and collects the RINGTONE_SET or ERROR local broadcasts it sends. A present asset
 * must become the default ringtone: a MediaStore entry under "Ringtones/", flagged as a ringtone,
 * that holds the asset's exact bytes. A missing asset must give only ERROR and leave the default
 * alarm unset.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** Runs the service as the screens start it and returns the broadcasts it answered with. */
	private static List<String> setSound(SetRingtoneService service, String uri, int type) {
		// A new receiver is registered on every call, so answers only ever holds this call's
		// broadcasts.
		final List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// This lets broadcasts tagged CATEGORY_DEFAULT match the filter too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(service, SetRingtoneService.class);
		// The item's uri names a file inside AUDIO_FOLDER; the first test reads the asset back as
		// "Audio602002/playlist_3/silence.wav".
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Quiet", "", AudioItem.TrackType.ASSET));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio602002/playlist_3");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// onHandleIntent runs synchronously on the test thread, but the broadcasts it sends are
		// delivered only when the main looper is idled.
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
		assertEquals(List.of(SetRingtoneService.RINGTONE_SET), setSound(service, "silence.wav", RingtoneManager.TYPE_RINGTONE));

		// The default ringtone now points at the content uri of the stored copy, not at the asset.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE);
		try (InputStream asset = service.getAssets().open("Audio602002/playlist_3/silence.wav");
				InputStream copy = service.getContentResolver().openInputStream(sound)) {
			// Equal bytes show the whole asset was copied into the MediaStore entry.
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
		try (Cursor row = service.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The entry sits under "Ringtones/" and has IS_RINGTONE set to 1.
			assertEquals("Ringtones/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
		}
	}

	@Test
	public void missingFileIsReportedAsError() {
		SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
		assertEquals(List.of(SetRingtoneService.ERROR), setSound(service, "missing.wav", RingtoneManager.TYPE_ALARM));
		// No default alarm is set when the file cannot be found.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
	}
}
