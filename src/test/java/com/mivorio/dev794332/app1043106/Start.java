/*
 * Runs under JUnit but acts as a launcher: it takes the host system's part by supplying
 * MediaPlayer media info, binders for the manifest's services, and a loopback HTTP server for
 * remote tracks and lists. All of these are set up before run() starts the launcher activity and
 * prints its title and visible texts. With -Dopen=N it then clicks list item N, builds the
 * activity that the click asked for, runs any services started by then, and prints that screen as
 * well. The services map is shared between binding and starting, so a service that is both bound
 * and started is one instance.
 */
package com.mivorio.dev794332.app1043106;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app in Robolectric (see README): starts the manifest's launcher activity and prints
 * its screen; with -Dopen=N taps dashboard item N and prints the screen that opened. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // The host's part: media info for each data source Robolectric's MediaPlayer is given.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    // What the system does for a bound service: the manifest's services answer bindService.
    for (ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      // service() creates each class once and caches it, so runStartedServices later reuses the
      // same bound instance.
      Service service = service(info.name);
      IBinder binder = service.onBind(new Intent());
      // A null binder from onBind marks a service that cannot be bound, so nothing is registered
      // for it.
      if (binder != null) {
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, service.getClass()), binder);
      }
    }
    // The network's part: the playlists' remote tracks and lists on this machine's loopback.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
    server.createContext("/", exchange -> {
      // Paths ending in ".m3u" get a one-track list with an EXTINF title; every other path gets
      // SILENT_WAV.
      byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u")
          ? "#EXTM3U\n#EXTINF:1,Remote track\nremote.wav\n".getBytes(StandardCharsets.US_ASCII) : SILENT_WAV;
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      run();
    } finally {
      server.stop(0);
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();

  /**
   * Looks the class up by its manifest name and builds and creates it through Robolectric on first
   * use; later calls return the cached instance.
   */
  private Service service(String name) throws ClassNotFoundException {
    if (!services.containsKey(name)) {
      services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
          .create().get());
    }
    return services.get(name);
  }

  /** What the system does with startService: each started service handles its intent. */
  private void runStartedServices() throws ClassNotFoundException {
    // Polls until the shadow's queue is empty, so services started while earlier ones are handled
    // get drained as well.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // An IntentService gets a fresh instance per intent and handles it synchronously. Other
      // services get onStartCommand on the cached instance, with startId 1 every time.
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
      } else {
        service(type.getName()).onStartCommand(intent, 0, 1);
      }
      // Idling after each service lets its broadcasts and posted work land before the next one
      // runs.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void run() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The first activity that answers MAIN/LAUNCHER in this package; get(0) throws if there is
    // none.
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0).get(0);
    Activity activity = Robolectric.buildActivity(
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    print(activity);
    String open = System.getProperty("open");
    // Without -Dopen, only the launcher screen is printed.
    if (open == null || open.isEmpty()) {
      return;
    }
    RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
    int n = Integer.parseInt(open);
    // Scrolling lays out the holder for position n; findViewHolderForAdapterPosition returns null
    // if n is not bound.
    list.scrollToPosition(n);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(n);
    if (item == null) {
      System.out.println("no item " + n);
      return;
    }
    item.itemView.performClick();
    // Robolectric records the activity the click started instead of launching it, so this code
    // builds it from that same intent.
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started == null) {
      System.out.println("item " + n + " started nothing");
      return;
    }
    String name = started.getComponent().getClassName();
    System.out.println("item " + n + " opened " + name);
    Activity opened = Robolectric.buildActivity(
        Class.forName(name).asSubclass(Activity.class), started).setup().get();
    // Services run after the new activity is created, so those it started have run before its
    // screen is printed.
    runStartedServices();
    print(opened);
  }

  /** A WAV file of a tenth of a second of silence: 8 kHz, 8-bit mono. */
  private static final byte[] SILENT_WAV = wav(800);

  /**
   * Builds a 44-byte header followed by the samples. For 800 samples, the RIFF size is 36 + 800 =
   * 836, which is the total of 844 minus 8. The fmt chunk is 16 bytes: format 1 (PCM), 1 channel,
   * 8000 Hz, a byte rate of 8000, a block align of 1 and 8 bits per sample.
   */
  private static byte[] wav(int samples) {
    ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
    // In 8-bit PCM, samples are unsigned and 0x80 is the midpoint, so every sample is silent.
    while (b.hasRemaining()) {
      b.put((byte) 0x80);
    }
    return b.array();
  }

  private static void print(Activity activity) {
    // Idling first lets posted layout and binding work finish before any text is read.
    shadowOf(Looper.getMainLooper()).idle();
    CharSequence title = activity instanceof AppCompatActivity
        && ((AppCompatActivity) activity).getSupportActionBar() != null
        ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
    System.out.println("== " + title);
    RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
    // Binds a new holder for every adapter item instead of reading the laid-out rows, so items
    // that are off screen are printed too, each as "index:" followed by its texts.
    if (list != null && list.getAdapter() != null) {
      RecyclerView.Adapter adapter = list.getAdapter();
      for (int i = 0; i < adapter.getItemCount(); i++) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        StringBuilder text = new StringBuilder();
        texts(holder.itemView, text);
        System.out.println(i + ":" + text);
      }
    } else {
      StringBuilder text = new StringBuilder();
      texts(activity.getWindow().getDecorView(), text);
      System.out.println(text);
    }
  }

  /**
   * Walks the tree depth-first, skipping any view that is not VISIBLE together with its whole
   * subtree. Each non-empty TextView adds a space and then its text.
   */
  private static void texts(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(' ').append(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /**
   * Depth-first search, checking the view itself before its children; returns the first match, or
   * null when none is found.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
