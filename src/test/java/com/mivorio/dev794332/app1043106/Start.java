package com.mivorio.dev794332.app1043106;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
    // And what the system does for a bound service: the manifest's services answer bindService.
    Application app = RuntimeEnvironment.getApplication();
    for (ServiceInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
      Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
      IBinder binder = Robolectric.buildService(type).create().get().onBind(new Intent());
      if (binder != null) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
      }
    }
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(main, 0).get(0);
    Activity activity = Robolectric.buildActivity(
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    print(activity);
    String open = System.getProperty("open");
    if (open == null || open.isEmpty()) {
      return;
    }
    RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
    int n = Integer.parseInt(open);
    list.scrollToPosition(n);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(n);
    if (item == null) {
      System.out.println("no item " + n);
      return;
    }
    item.itemView.performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started == null) {
      System.out.println("item " + n + " started nothing");
      return;
    }
    String name = started.getComponent().getClassName();
    Class<?> screen;
    try {
      screen = Class.forName(name);
    } catch (ClassNotFoundException e) {
      System.out.println("item " + n + " starts " + name + ", which is not in the build yet");
      return;
    }
    System.out.println("item " + n + " opened " + name);
    print(Robolectric.buildActivity(screen.asSubclass(Activity.class), started).setup().get());
  }

  private static void print(Activity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    CharSequence title = activity instanceof AppCompatActivity
        && ((AppCompatActivity) activity).getSupportActionBar() != null
        ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
    System.out.println("== " + title);
    RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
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
