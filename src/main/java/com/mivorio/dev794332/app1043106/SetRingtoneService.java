/*
 * Runs on an IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and sound type; setSound opens the audio with open and copies it with copy into the
 * shared folder for that type. It then makes the new MediaStore entry the default for the type. On
 * Android 10 and later MediaStore creates the file as pending and releases it once written; before
 * that the file is written to the public folder and then inserted with its path. Every failure, a
 * false return or a caught exception, ends in the ERROR broadcast, so each intent gets exactly one
 * answer.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * folder for that kind of sound, registers the copy in MediaStore and makes it the default.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev794332.app1043106.SetRingtoneService.";
	/** Extra: the AudioItem. */
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** Extra: the playlist's asset folder, null or "" for the assets' root. */
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** Extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 0 matches none of the three types, so a missing extra ends in ERROR.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		boolean set = false;
		try {
			set = setSound(intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER), type);
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Unable to set the sound", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		Uri uri;
		// Any other value, combined flags included, gives null and no sound is set.
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
		if (item == null || item.uri == null || directory == null) {
			return false;
		}
		// The file name is the uri's last path segment: "tones/bell.mp3" gives "bell.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			return false;
		}
		InputStream in = open(item, folder);
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file extension; when there is no guess, the column is left out.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			if (mimeType != null) {
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			}
			// Exactly one of the three flags is true, the one matching the type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore places the file in the shared folder and hands it out.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written;
				// it is set back to 0 after the copy.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					return false;
				}
				// copy closes the output stream once the bytes are written.
				copy(in, resolver.openOutputStream(uri));
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// mkdirs only runs when the folder is missing; a folder that cannot be created
				// ends in ERROR.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					return false;
				}
				// An existing file of the same name is overwritten.
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				// Before Android 10 MediaStore finds the file by its DATA path, so the copy has to
				// exist before the insert.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null) {
					return false;
				}
			}
		} finally {
			// The input is closed on every path, whether the copy finished or not.
			in.close();
		}
		// Only reached with an entry uri from either branch, which becomes the default sound for
		// the type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Reads until -1; the output is closed even if a read or write fails, while the input
			// is left to the caller.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/** The track's audio: an asset of the playlist folder, a remote file, or a local file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the assets root, with the folder in front when one is
			// given: folder "Audio1" and uri "a.mp3" open "Audio1/a.mp3".
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		if (item.isWebUrl()) {
			return new URL(item.uri).openStream();
		}
		// A "file:" uri is turned into its path; anything else is taken as a path already.
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}
}
