/*
 * Each test drives one of six IntentService playlist managers through Robolectric and records
 * every local broadcast whose action falls under that screen's broadcast prefix. It checks both
 * the order of those broadcasts and the status the manager's static readStatus reports afterwards.
 * Each intent goes to a fresh service instance, so anything that must survive from one step to the
 * next has to outlive the instance. The first test goes through LOAD of a missing file, LOAD of a
 * saved file, EXPAND with saving, SAVE after deleting the file, and LOAD of a file whose savedAt
 * is back-dated. The second test delivers CANCEL while a LOAD is still waiting to be handled.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LOAD, EXPAND, SAVE and CANCEL through each of the six playlist managers, as their screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names share this one fixed prefix for every manager, unlike actions and broadcasts,
	 * which go through prefix() and so include the screen name.
	 */
	private static final String EXTRA = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.";

	/**
	 * The "{0}" pattern labels each parameterized run with its screen string.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row gives the screen name, which picks the file name, the action prefix and the
		// resource arrays, and then the manager class under test.
		return Arrays.asList(new Object[][] {{"Audio601978", Audio601978_PlaylistManager.class},
				{"Audio601984", Audio601984_PlaylistManager.class}, {"Audio601999", Audio601999_PlaylistManager.class},
				{"Audio602002", Audio602002_PlaylistManager.class}, {"Audio602009", Audio602009_PlaylistManager.class},
				{"Audio602024", Audio602024_PlaylistManager.class}});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	/**
	 * This is a name relative to the app's files directory, for example
	 * "Audio601978_playlist.json", as the later File(getFilesDir(), file) calls show.
	 */
	private final String file;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The receiver fills this list on the main looper, and run() clears it before each intent, so
	 * it only ever holds one run's broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> manager) {
		this.screen = screen;
		this.manager = manager;
		this.file = screen + "_playlist.json";
	}

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		// Every category an intent carries must appear in the filter, so this lets broadcasts
		// tagged CATEGORY_DEFAULT match; broadcasts without categories match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix() + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The "playlist" entries of the track arrays name .m3u lists on this loopback port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		server.createContext("/", exchange -> {
			// Every path gets the same body: a list with the single entry remote.wav.
			byte[] body = "#EXTM3U\nremote.wav\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// stop(0) closes at once without waiting for open exchanges, which frees port 8089 for the
		// next run to bind.
		server.stop(0);
	}

	@Test
	public void loadsExpandsAndSavesAndReportsStaleAndMissingFiles() throws Exception {
		// With no file yet, the last broadcast of LOAD carries the STATUS extra, and the manager
		// stores NOT_FOUND as its status.
		assertEquals("NOT_FOUND", run(intent("LOAD")).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		Playlist template = new Playlist();
		template.id = screen;
		template.name = screen + "/playlist_2";
		template.author = "Author";
		// Writing the template makes the next LOAD find a file whose id is the screen name.
		new Playlist.PlaylistLoader(template).save(app, file);
		assertEquals(screen, run(intent("LOAD")).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
		assertEquals(PlaylistStatus.FRESH, status());

		// The four extras are resource ids that array() resolves by name, and SAVE_AFTER_EXPANDING
		// makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
		Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		run(expand);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(PlaylistStatus.SAVED, status());
		// The saved playlist keeps the template's id and author, and it holds one track for each
		// entry of the screen's files array.
		Playlist saved = read();
		assertEquals(screen, saved.id);
		assertEquals("Author", saved.author);
		assertEquals(app.getResources().getStringArray(array("files")).length, saved.size());

		// After the file is deleted, the SAVE below runs on a new instance and still writes the
		// same number of tracks, so the playlist it saves must be held somewhere that outlives one
		// service instance.
		assertTrue(new File(app.getFilesDir(), file).delete());
		run(intent("SAVE"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions());
		assertEquals(saved.size(), read().size());

		// Saved two days ago: older than the default max age of one day.
		File old = new File(app.getFilesDir(), file);
		// Only savedAt is rewritten; every other field of the saved JSON stays as SAVE wrote it.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
		json.put("savedAt", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		Files.write(old.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// A file older than the maximum age is not loaded: the only broadcast is
		// PLAYLIST_NOT_LOADED, and its STATUS extra is "STALE".
		Intent stale = run(intent("LOAD"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
	}

	@Test
	public void cancelReportsTheQueuedLoadCancelled() throws Exception {
		// An empty playlist on disk means the queued LOAD would find a file if nothing cancelled
		// it.
		new Playlist.PlaylistLoader(new Playlist()).save(app, file);
		// create() without handleIntent() leaves LOAD queued on this instance.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent("LOAD")).create();
		// CANCEL reaches the same instance through onStartCommand, as a second start would, before
		// LOAD runs.
		controller.get().onStartCommand(intent("CANCEL"), 0, 1);
		// Handling the queued LOAD now yields only ERROR, and the status becomes
		// CANCELLED_LOADING.
		controller.handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	/**
	 * For example, "com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.".
	 */
	private String prefix() {
		return "com.mivorio.dev794332.app1043106." + screen + ".PlaylistManager.";
	}

	private Intent intent(String action) {
		// An explicit intent to the manager class, with the screen-specific action and the file
		// name as its FILENAME extra.
		return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
	}

	private int array(String kind) {
		// For example, "Audio601978_track_files"; getIdentifier returns 0 when no such array
		// exists.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	/** Handles the intent on a fresh manager as its worker would; returns the last broadcast. */
	private Intent run(Intent intent) {
		broadcasts.clear();
		// Each intent gets its own instance, which is created, handles the intent once and is
		// destroyed.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		// LocalBroadcastManager hands broadcasts to receivers on the main looper, so they arrive
		// only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// If the run sent no broadcast, get(-1) throws IndexOutOfBoundsException.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private List<String> actions() {
		List<String> result = new ArrayList<String>();
		for (Intent i : broadcasts)
			result.add(i.getAction().substring((prefix() + "broadcast.").length()));
		return result;
	}

	private PlaylistStatus status() throws Exception {
		// invoke(null) requires readStatus to be static; the Application is passed as its
		// ContextWrapper argument.
		return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
	}

	private Playlist read() throws Exception {
		// Reads back through a loader with no playlist: load the file, then build the Playlist
		// from it.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, file);
		return loader.createPlaylist(app);
	}
}
