/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. When the playlist is not expandable,
 * onCreate builds it at once from resource arrays. Otherwise Audio602002_PlaylistManager loads,
 * expands and saves it, passing the playlist through a static slot and answering with local
 * broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns the service's state,
 * position, text and error broadcasts into seek bar, time, title and button updates. Each track's
 * context menu can set a system sound through a two-step permission chain ending in
 * SetRingtoneService, share the track, open a track-info dialog filled by metadata tasks, or drive
 * the audio cache. onStart binds the service and registers the receivers, and onStop undoes both.
 * The playlist, audioService and the pending request fields are shared by all of these paths.
 */
package com.mivorio.dev794332.app1043106;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons through onClick, for row taps through
 * onItemClick, and for row context menus through buildContextMenu. The menu actions then run in
 * onContextItemSelected.
 */
public class Audio602002 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * -1 means the app name id has not been looked up yet. onCreate resolves it once, and the
     * share actions use it for the fallback text built from the app name.
     */
    int appId = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602002_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Builds the key from the type name. "Audio" lowercased gives "audio", so the result is
     * "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Background task that matches cache entries against files and playback. onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog (id 2). A new one is inflated each time that dialog is
     * created. onSaveInstanceState reads its scroll view, and onPrepareDialog fills its sections.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. It survives configuration changes
     * through the saved state and is reset to 0 whenever new info is filled in. onPrepareDialog
     * applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched, or null. If a saved state still holds one, onCreate
     * treats the info dialog as showing, so the playlist reload uses a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    InfoLoadTask infoLoadTask;
    /**
     * Url of the stream whose status-page lookup last failed with a bad or missing page.
     * hasNewMetadata compares against it so the same stream is not fetched again. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastMetadataUrl;
    /**
     * True when the playlist goes through the manager service. This drives saving in onStop,
     * reloading in onRestart and keeping the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection with no pending auto-play track starts
     * track 0, and the flag is then cleared.
     */
    private boolean playOnLoad;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, or null when the menu has not been built or the item was removed.
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
     * replays it once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog is open. The OK and cancel listeners of that dialog clear
     * it. It is saved, and it forces a zero age limit when the playlist is loaded in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    private CacheController infoFetcher;

    /**
     * pendingRequestCode holds the sound kind (1, 2 or 3) and pendingTrackIndex holds the
     * track index. Both are -1 when no sound request is under way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private SeekBar seekBar;
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Background color taken from the toolbar swatch and applied to the music controls layout.
     */
    private int swatchColor;
    /**
     * Rotation of the default display read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * A backgroundColor of -1 means no swatch color, so the controls keep their background. The
     * title color is passed on, and applyToolbarColors treats -1 there as "use the theme's text
     * color".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Sets themeColor from the given text color or, for -1, from the toolbar theme. accentColor
     * starts equal to themeColor and is replaced by the theme's secondary color when a toolbar
     * theme exists. Play, pause, previous, next, the title and both times get themeColor. Shuffle
     * and repeat get accentColor, which the indicator updates also use for their "off" look.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // With textColor -1 and no toolbar theme, themeColor keeps whatever value it already
            // had.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            themeColor = textColor;
        }

        accentColor = themeColor;

        // The theme id is looked up again here because the first lookup only happens in the -1
        // branch.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // the toolbar theme provides the accent color
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), themeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * The order matters: super sets the content view, then the controls stub is inflated and its
     * buttons wired, the list is set up, saved state is restored, the start intent is read, and
     * only then is the playlist source chosen. Playlist code calls refreshList and expects
     * trackList to exist by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602002_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. If nothing is inflated, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // trackList must be non-null after this point, because playTrackAt, the receivers and
        // updatePlaybackUi call getAdapter on it without a null check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean showTrackInfo;

        // These keys mirror those written in onSaveInstanceState. Renaming one side without the
        // other silently loses that value.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup that was under way at save time makes showTrackInfo true even if the dialog
            // itself was not yet showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored text is pushed straight to the title view so it appears before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Index of a track to play on arrival, or -1 for none. It is consumed by refreshList
            // or onServiceConnected, whichever first has both a playlist and a bound service, and
            // then reset to -1.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the manager service is idle, the source is chosen now. While it is loading or
        // expanding, the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio602002_PlaylistManager.isLoadingOrExpanding(this)) {
            // determine whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602002_track_types,
                    R.array.Audio602002_track_files);

            // An expandable playlist is loaded from the manager's saved file. needRefresh keeps
            // the refresh item in the menu.
            if (playlistExpandable) {
                needRefresh = true;
                // This parses as (showingTrackInfo || showTrackInfo) ? 0 : one day. The age limit
                // is normally one day, and 0 while the track-info dialog is shown or being restored.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // build the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no manager service involved.
                expander.savePath = "Audio602002/playlist_3";
                expander = expander.fromResources(this,
                        R.array.Audio602002_track_files,
                        R.array.Audio602002_track_titles,
                        R.array.Audio602002_track_descriptions,
                        R.array.Audio602002_track_types);

                // Shuffle and repeat come from saved preferences, so the built playlist matches
                // the last choice.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // we are loading or expanding the playlist
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, only the flags are recomputed here,
                // and the playlist comes from the pending broadcast. After a restore, the saved
                // flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602002_track_types,
                        R.array.Audio602002_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio602002_PlaylistManager.isExpanding(this)) {
                // if expanding, make sure refresh progress is showing
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colors right away. onToolbarSwatchReady applies swatch colors later, if
        // they arrive.
        applyToolbarColors(-1);
    }

    /**
     * Binds to AudioService at most once per start and registers the three local receivers. It
     * then refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // bindingPending blocks a second bind while the first is still connecting. serviceBound
        // becomes true in onServiceConnected.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1043106.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so repeated starts never register a receiver twice.
        if (audioServiceReceiver == null) {
            // Five service broadcasts are received. TRACK_CHANGED is registered, but
            // AudioServiceReceiver takes no action on it.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev794332.app1043106.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // audioService may still hold the reference from an earlier start, since only onDestroy
        // clears it. With no service, the idle state is shown until onServiceConnected calls this
        // again.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists react. The manager's stored status picks the step: EXPANDED starts
     * a fresh expansion, and SAVED reloads the file with a one-day age limit. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio602002_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so it survives even if the process is
        // later killed.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back on every stop unless the manager is already saving or
        // expanding, so a running job is not overlapped.
        if (playlistExpandable && !Audio602002_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is undone too.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached view references are dropped so that the next start looks them up again
        // through setStatusText and updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress and clears any pending request to show it.
        hideRefreshAction();
        // The paused-time blink stops with the screen; onServiceConnected starts it again while
        // paused.
        stopTimeBlink();
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the pending item is cleared, so no callback fills
        // the dialogs of a destroyed activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that the activity is being recreated for a configuration change. onPause
        // resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup in progress is saved, so onCreate can treat the info dialog as showing after
        // recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is open and its view exists.
        // Otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Places an empty playlist shell with the current modes into the manager's static slot, then
     * asks the manager to fill it from the four resource arrays and save it as
     * Audio602002_playlist.json. The result is handled under PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver. The refresh progress stays visible until one of those hides it.
     */
    private void expandPlaylist() {
        // Uses the application context so the service request does not hold on to this activity.
        Intent expanderIntent = new Intent("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602002_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.savePath = "Audio602002/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The static slot is the only channel for the playlist object. savePlaylist writes the
        // same slot, and the receiver reads it back with getLoadedPlaylist.
        Audio602002_PlaylistManager.setLoadedPlaylist(expander.build());

        expanderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602002_track_files);
        expanderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602002_track_titles);
        expanderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602002_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602002_track_types);

        expanderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio602002_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * scrolls back to the saved row. After that it may start playback: a pending autoPlayTrack
     * takes priority over playOnLoad. Example: autoPlayTrack is 2 and the service is paused on
     * another playlist, so track 2 plays. If the service is paused on this same playlist, nothing
     * plays, but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602002));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or a bound service, the auto-play request is left for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // start playback if the service is stopped, or paused on another playlist
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request, the method returns here and no playback is started.
                if (!playOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            playOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index even when no service is bound, then asks the service to
     * play that index from the start. It takes the item from the adapter, so trackList must exist.
     * If the service is not bound, it binds with the same intent and returns, and
     * onServiceConnected refreshes the controls instead.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and resume false make the service play the track from its beginning
            // rather than from a remembered position.
            audioService.startPosition = 0;
            audioService.setResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // clear these so we get new references
            trackTitleView = null;

            if (!serviceBound) {
                bindingPending = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, and stores
     * the enum name under REPEAT_MODE. A null or empty modeName, as passed by the menu, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is shuffled
     * only when it does not already have the same order as the local one, or when there is no
     * local one. So when the service holds the list just shuffled above, it is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.PlaylistMode newMode, String modeName) {
        if (playlist != null) {
            playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                if ((playlist != null) ? !currentPlaylist.hasSameOrder(playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0) {
            showToast(modeName);
        }
    }

    /**
     * The saved preference comes first. Since getSavedRepeatMode falls back to OFF when the key is
     * missing, the playlist, service and OFF fallbacks are reached only when no preferences object
     * is returned. Example: nothing was ever saved, so the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Preferences file for the shuffle and repeat modes. It is separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app1043106.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored string must be a RepeatMode name, because Enum.valueOf throws
        // IllegalArgumentException for any other value.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The same rule applies here: the stored string must be a PlaylistMode name, and it
        // defaults to SEQUENTIAL when the key is missing.
        return prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row stored by saveListPosition in this activity's own preferences. With no stored
     * value it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, meaning no row is fully visible, is stored
     * as 0. The player state and current track are stored alongside it when a playlist exists.
     */
    private void saveListPosition() {
        int firstVisiblePosition;

        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString( "playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar, or removed when sharing is disabled. The
     * refresh item is kept only when needRefresh is set, and a progress request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode repeatMode;
        int menuId;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // default is placed before OFF, so any repeat mode not listed maps to the "off"
                // entry.
                switch (repeatMode) {
                default:
                case OFF: menuId = R.id.repeat_mode_off; break;
                case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled = false;

        switch (item.getItemId())
        {
        // Each repeat entry is handled only when a playlist exists. Without one, the item falls
        // through to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                wasHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
            break;
        // The shuffle entries change the mode but leave wasHandled false, so
        // super.onOptionsItemSelected also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            wasHandled = true;
            break;
        // This entry only shows a toast and never scrolls the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            wasHandled = true;
            break;
        // The position is saved first, so refreshList can scroll back to it once the expanded
        // playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            wasHandled = true;
            break;
        // Builds the share text. If the service has a track, it uses the service's now-playing
        // text, unless that text is the no_track placeholder, and appends the uri for web items.
        // Otherwise it formats the local current item. Empty text falls back to the app name.
        // Example: service text "Song" and a web uri u give the listening_to text for "Song", then
        // a space, then u.
        case R.id.share: {
            String nowPlaying = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            wasHandled = true;
            break;
        }
        default:
            break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Many UI paths depend on this check. It compares the playlists with isSamePlaylist rather
     * than by object identity.
     */
    private boolean isPlayingOurPlaylist() {
        // true when the audio service is running with this activity's playlist
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Feature switches that decide which context-menu entries buildContextMenu adds and which of
     * them onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The group id encodes the action and the item id carries the track index, matching the
     * decoding in onContextItemSelected. The info entry (group 6) is added only when the item
     * exists. Ringtone needs telephony. Invalid indexes produce an empty menu.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index. -1 marks an item that does not come from this row menu,
        // so it goes to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id carries the track index, as
        // buildContextMenu sets them. Groups 1 to 3 check settings-write first and storage
        // second, and both must pass before setSystemSound runs.
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneEnabled) {
                // On devices below API 23, canWriteSettings is true, so these groups go straight
                // to the storage step.
                if (canWriteSettings()) {
                    ensureStoragePermission(1, position);
                } else {
                    ensureWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(2, position);
                } else {
                    ensureWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    ensureStoragePermission(3, position);
                } else {
                    ensureWriteSettingsPermission(3, position);
                }
            }
            break;
        // Shares one row's text built by buildNowPlayingText. A missing playlist or item shows an
        // error toast, and no intent is started.
        case 4:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Only records the item and shows the progress dialog. The lookup itself starts in
        // onPrepareDialog for id 3.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11:
            // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    // Separate request codes from IdGenerator keep the two PendingIntents
                    // distinct. Otherwise, PendingIntent.getService could return the existing one
                    // for an equal intent with the same code.
                    int requestCode = IdGenerator.next();

                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;

                    // The play request is wrapped in a PendingIntent and given to the cache
                    // service with the download. It carries the track index, the playlist id, the
                    // manager's action prefix, the title when present, and a nested PendingIntent
                    // for the manager's load intent.
                    Intent playNowIntent = new Intent("com.mivorio.dev794332.app1043106.audio.action.PLAY", null, this, AudioService.class);
                    playNowIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", position);
                    playNowIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playNowIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playNowIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_MANAGER_PREFIX", Audio602002_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playNowIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio602002_PlaylistManager.createLoadIntent(this, "Audio602002_playlist.json");
                    playNowIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                    PendingIntent playNowPending = PendingIntent.getService(this, requestCode, playNowIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (playNowPending != null) {
                        // A bound cache service takes the download directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent carrying the autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playNowPending);
                        } else {
                            // cache service not bound, so send the request by intent
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY_INTENT", playNowPending);
                            startService(downloadIntent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Queues a download without playback. Live streams and items that cannot be downloaded are
        // skipped.
        case 12:
            // download to cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        // cache service not bound, so send the request by intent
                        Intent downloadIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service, and this case has no intent fallback.
        case 13:
            // cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        // Pauses only when this row is the current track of the service's playlist. Other rows do
        // nothing.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // pause the track if it is the one playing
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // stop the track if it is the one playing
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        // If the row is the playing track, the player seeks to 0 and its stored progress is reset.
        // For any other row, only the stored progress is reset, which needs the cache service.
        // Rows are redrawn only when something changed.
        case 18:
            boolean adapterUpdatePending = false;
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // rewind the playing track
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    }
                    adapterUpdatePending = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    adapterUpdatePending = true;
                }
                if (adapterUpdatePending) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file through the bound service, or through a DELETE intent when none
        // is bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        // cache service not bound, so send the request by intent
                        Intent deleteIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every known group returns true, even when its checks led to no action.
        return true;
    }

    /**
     * Second step of setting a system sound, reached once writing settings is allowed.
     * soundKind is 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as the
     * permission request code, so onRequestPermissionsResult must switch on the same three values.
     * The sound kind and track index are kept in the pending fields while the asynchronous
     * permission prompt is open, and every exit path resets them to -1.
     */
    private void ensureStoragePermission(final int soundKind, final int trackIndex) {
        pendingRequestCode = soundKind;
        pendingTrackIndex = trackIndex;

        // When storage access is already granted, the sound is set at once and the pending fields
        // are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first. Only its OK button goes on to the system prompt,
            // while the other button and cancel both clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is pendingRequestCode, which equals soundKind
                            // here.
                            ActivityCompat.requestPermissions(Audio602002.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Permission has not been granted and must be requested.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundKind);
            }
        } else {
            switch (soundKind) {
            case 1: setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the which value. The cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Cases 1 to 3 are the sound kinds that ensureStoragePermission passes as request codes. The
     * track index comes from pendingTrackIndex, which was stored before the request. Pending
     * state is cleared after every request code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Result code for the system write-settings screen. It lies outside 1 to 3, so it cannot be
     * confused with the sound kinds used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * First step of setting a system sound. It stores the kind and index, then explains the need.
     * OK opens the system write-settings screen for this package. onActivityResult then re-checks
     * the permission and continues with ensureStoragePermission. The other button and cancel both
     * clear the pending request.
     */
    private void ensureWriteSettingsPermission(final int soundKind, int trackIndex) {
        pendingRequestCode = soundKind;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    grantIntent.setData(Uri.parse("package:com.mivorio.dev794332.app1043106"));
                    startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23. Older versions grant the permission at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Turns the service's broadcasts into UI updates. Any broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcast if our playlist is playing
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app1043106.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a State name. Enum.valueOf throws for a null or unknown
                // value.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                // Preparing shows the pause button and the new track's text, and resets time and
                // progress to zero.
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    setPlayPauseVisible( true );

                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    break;

                // Stopped shows the play button and blanks the title, unless it already shows the
                // no_track placeholder.
                case Stopped:
                    resetSeekBar();

                    setPlayPauseVisible( false );

                    stopTimeBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                    }
                    break;

                // Playing re-reads duration and position through updatePlaybackUi, which also
                // starts the one-second progress updater.
                case Playing:
                    isSeekBarEnabled();
                    updatePlaybackUi();

                    setPlayPauseVisible( true );
                    stopTimeBlink();
                    break;

                // Paused shows the play button and makes the current time blink until playback
                // resumes or stops.
                case Paused:
                    setPlayPauseVisible( false );
                    startTimeBlink();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change, since their look depends on playback
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev794332.app1043106.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration. A missing extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1043106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(formatTime(position));
                    return;
                }
                isDebugLogging();
                return;
            }

            if ("com.mivorio.dev794332.app1043106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                // Missing or empty text becomes the no_track placeholder. Example: if playback is
                // stopped and the title shows "Song", late text arriving with a track name is
                // turned into an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // ignore text that arrives after playback stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }

            // Only ERROR enters this block, and TRACK_CHANGED falls through with no effect. A null
            // error message leaves the title unchanged.
            if (!"com.mivorio.dev794332.app1043106.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev794332.app1043106.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Looked up lazily by setStatusText. onStop and playTrackAt clear it so that a fresh reference
     * is found.
     */
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Track index requested by the start intent, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setStatusText. It is compared with the no_track placeholder in several
     * places and saved across recreation.
     */
    private String statusText;

    /**
     * Null while the cache service is not connected. The context-menu cache actions then fall back
     * to startService intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean bindingPending = false;
    private boolean serviceBound = false;

    /**
     * On connection it takes the service out of the binder and marks the bind done. If the service
     * holds a non-empty playlist that is the same as ours, this activity adopts the service's
     * copy. If the service holds nothing, it is given ours. Then any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder. If its reference yields null, the later null
            // checks skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            updatePlaybackUi();
            isDebugLogging();

            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // When the service holds a different, non-empty playlist, it is neither adopted
                // nor replaced, and the local playlist stays as it is.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // use the service's copy of our playlist
                        playlist = playerPlaylist;
                        audioService.startPosition = 0;
                        // isCacheEnabled returns false, so the service is told not to resume from
                        // a stored position.
                        audioService.setResume(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
                        if (playlistAdapter != null ) {
                            playlistAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(isCacheEnabled());
                }
                isCacheEnabled();
                // As in refreshList, an auto-play index takes priority over playOnLoad, and both
                // are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }

            // update repeat/shuffle indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes. audioService keeps its last reference, so code that checks it
            // for null still treats the service as present.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service selects the shared cache file and then merges this
     * activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio602002_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            infoFetcher = null;
            isCacheEnabled();
        }
    };

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * with no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist, the index, that the item is not a live stream, and
     * telephony for ringtones, in that order. The first check that fails shows a toast naming the
     * sound type. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSystemSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {

                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
        default: throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
        case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
        case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
        }
        return typeName;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", album "Live", no artist, genre "Jazz" and a shareable uri u give
     * "Song (Live, Jazz) u", which is then placed in listening_to. With an empty title only the uri
     * is used. The result always goes through listening_to, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if(audioItem != null) {
            String title = audioItem.title;

            if( title != null && title.length() > 0 )
            {
                nowPlaying = title;

                final String audioItemAlbum = audioItem.album;
                boolean hasAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;

                final String audioItemArtist = audioItem.artist;
                boolean hasArtist = audioItemArtist != null && audioItemArtist.length() > 0;

                final String audioItemGenre = audioItem.genre;
                boolean hasGenre = audioItemGenre != null && audioItemGenre.length() > 0;

                // The parenthesis lists album, artist and genre in that order,
                // comma-separated, and skips empty fields.
                if (hasAlbum || hasArtist || hasGenre) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += audioItemAlbum;
                        if (hasArtist) {
                            nowPlaying += ", " + audioItemArtist;
                        }
                        if (hasGenre) {
                            nowPlaying += ", " + audioItemGenre;
                        }
                    } else if (hasArtist) {
                        nowPlaying += audioItemArtist;
                        if (hasGenre) {
                            nowPlaying += ", " + audioItemGenre;
                        }
                    } else if (hasGenre) {
                        nowPlaying += audioItemGenre;
                    }

                    nowPlaying += ")";
                }

                // The uri is appended only for web items, so local files never expose their path
                // in shared text.
                if (audioItem.isWebUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;

                // With no title and no uri, the inner text stays empty.
                if( uri != null && uri.length() > 0 ) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /** Ends the lookup: no task runs and no item waits for its info. */
    void resetTrackInfo() {
        infoLoadTask = null;
        pendingItem = null;
    }

    /** A freshly filled info dialog starts at the top. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task state at once, then posts the dialog work to the main-thread handler. The
     * progress dialog is removed, the fields are filled, the scroll offset is reset and the info
     * dialog is shown. If handler is null, nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        infoLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, resolvedTrack);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * A real resolved track adds the stream's song title under the item title and fills the
     * five-line stream status section. Example: item "Radio X" and song "Tune" give "Radio X", two
     * line separators, then "Tune". Without one, the status section is empty and hidden. Artist,
     * album and year are set to empty here, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ResolvedTrack resolvedTrack) {
        // Compares by reference with the object ResolvedTrack.empty() returns, not by content.
        if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (resolvedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + resolvedTrack.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Online or offline depends on whether streamStatus is non-zero. The remaining lines
            // are listener counts and the bitrate, joined by the platform line separator.
            trackInfoShoutcast = getString(resolvedTrack.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null url that differs from lastMetadataUrl. A null url never counts as new.
     */
    private boolean hasNewMetadata(String url) {
        return (url != null) && !url.equals(lastMetadataUrl);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info and 3 is the indeterminate progress
     * shown during a lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
        default:
            dialog = super.onCreateDialog(id);
            break;
        case 2:
            // A new view is inflated on each creation, and trackInfoView points at it so
            // onPrepareDialog and onSaveInstanceState use the current dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops a running lookup and removes the dialog. With
            // no task running, the cancel only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (infoLoadTask != null) {
                        infoLoadTask.cancel(true);
                        infoLoadTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        return dialog;
    }

    /**
     * For id 2, fills each section from the trackInfo fields. For id 3, starts the lookup for
     * pendingItem. Both run on every showDialog, not only when a dialog is first created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if (id == 2) {
            // The info dialog is filled only while showingTrackInfo is true. Otherwise it keeps
            // its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                View divider;
                View heading;
                boolean visible;

                // The title section is always visible and falls back to the track_has_no_title
                // text.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, status and description sections share one pattern: the
                // heading, divider and text are shown only for a non-empty value and hidden
                // otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                visible = false;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visible = true;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!visible) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                visible = false;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visible = true;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!visible) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                visible = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visible = true;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!visible) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                visible = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visible = true;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                if (!visible) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                visible = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visible = true;
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until the new text is laid out. The saved
                            // offset is applied only when the description section is visible.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                if (!visible) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream fetches its metadata only when its url differs from
                // lastMetadataUrl. Otherwise the dialog opens with the playlist data alone.
                if (item.trackType.isLiveStream()) {
                    // live stream: fetch the stream's metadata

                    if (hasNewMetadata(item.uri)) {
                        pendingItem = item;

                        // Success hands the resolved track to showTrackInfo. A failure with a bad
                        // or missing status page records the url, so a later lookup of that stream
                        // goes straight to the playlist data.
                        MetadataTask streamTask = new MetadataTask(new MetadataTask.LoadListener() {
                            @Override
                            public void onTrackResolved(ResolvedTrack info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onLoadFailed(String url, int errorCode) {
                                if (errorCode == MetadataTask.BAD_STATUS_PAGE || errorCode == MetadataTask.NO_STATUS_PAGE)
                                    lastMetadataUrl = url;
                            }
                        });
                        infoLoadTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    // The stream's url matches the last failed one, so the dialog opens at once
                    // with the playlist data.
                    showTrackInfo(item, ResolvedTrack.empty());
                    return;
                }

                pendingItem = item;

                // Shared by the asset and cache tasks. A null result or an empty title falls back
                // to the item's title, the other fields become empty, and the status section is
                // cleared.
                MetadataCallback metadataLoadListener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoLoadTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset()) {
                    // read the metadata from the bundled asset file
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataLoadListener);
                    infoLoadTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // A lookup restored while the playlist still loads has no folder.
                        String directoryName = playlist != null ? playlist.folder : null;

                        // The file name is joined to the playlist folder when the folder is
                        // non-empty. Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String path = directoryName != null && !"".equals(directoryName) ? directoryName + "/" + fileName : fileName;

                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoLoadTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // read the metadata from the remote or cached file
                CacheMetadataTask cacheTask = new CacheMetadataTask(metadataLoadListener);
                // The task is stored before it runs, so the progress dialog's cancel can stop it.
                infoLoadTask = cacheTask;
                cacheTask.execute(item.uri);
                return;
            }

            // With no pending item, for example a progress dialog restored after its lookup was
            // cleared, the dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings, not on resultCode. Only a still-pending request
        // continues to the storage step, and any other outcome clears it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Hands the local playlist to the service and plays its current index, or index 0 when
            // there is no playlist. Unlike playTrackAt, it leaves the service's resume flag
            // unchanged.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }

        // While the service plays this playlist, previous and next are sent to it. Otherwise only
        // the local current index moves and the rows redraw, with no playback started.
        if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio602002.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio602002.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // with a toast for each step.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            default: break;
            }
        }
    }

    /**
     * With the menu built, it expands the refresh item's action view to show progress. Without the
     * menu, it leaves a request that onCreateOptionsMenu replays.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again on each call and does nothing when the layout has none. The
     * active branch runs only while the service plays this playlist. It sets the range from the
     * duration, shows position and length, schedules the progress updater while playing, and
     * reinstalls the seek listener. Otherwise it shows the idle state with the no_track text.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
             if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Existing text from a NOW_PLAYING broadcast is kept. The service text
                    // replaces it only when there is no title view yet, no text, or the
                    // placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int time = audioService.getCurrentPosition();
                    // A position or duration of -1 is treated as unknown and shown as 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // setProgress calls made by the code also reach onProgressChanged with
                        // fromUser false. Only user drags seek, and only while this playlist is
                        // playing.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it touch the dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time, then posts itself again after 1000 ms while the
     * service is playing. It stops when playback stops, when the service is null, or when onStop
     * has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                isDebugLogging();
                return;
            }

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Flipped on each blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    // blinks the current time while playback is paused
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * These start values remain only when applyToolbarColors finds neither a text color nor a
     * toolbar theme.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up once and cached. Unlike the title view, onStop does not clear
     * them.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored even when no title view exists, so saved state and the placeholder
     * comparisons still see it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // It also forces the time back to visible, since the blink may have stopped in its hidden
        // phase. Before the time view has been found, it does nothing.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private static String formatTime(int time) {
        return TimeFormat.format(time);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service resolves.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // The order matters: prepareComparison runs before contentEquals. If the service's
                // playlist has the same content as the local field, no index is moved and only the
                // player state is copied. If it is a different playlist, the method returns
                // without handing anything over.
                Playlist.prepareComparison();
                if (!currentPlaylist.contentEquals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is kept when its item still matches the current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by uri. Example: the service is on item X at index 3, and the new list
                    // holds X at 5, so the current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // fall back to matching by uri
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the saved modes, for example after the service connects or a
     * new playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * A constant false, so onServiceConnected passes false to setResume.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Reconciles cache entries with the files on storage and with the service's playback, then
     * redraws rows in onPostExecute unless the task was cancelled. activity must be set before
     * execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio602002 activity;

        @Override
        protected final void onPostExecute(Boolean adapterChanged) {
            if (!isCancelled() && adapterChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean adapterChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isStorageMounted = NetworkUtils.isStorageMounted();
                boolean isConnected = NetworkUtils.isAvailable();

                if (activity.audioService != null) {
                    // audio service is running, so match the cache states to its playback
                    boolean isOurTrackListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, an empty item stands in for the current
                    // one, so no row matches it.
                    AudioItem currentPlayingItem = isOurTrackListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean match = item.isSameAs(currentPlayingItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // An entry marked cached loses its keep flag if storage is
                                // unmounted or its file is gone. A DOWNLOADED entry not yet kept
                                // is kept when its file exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(isStorageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        // file for this uri is missing
                                        activity.audioCacheService.setKeep(fromUri, false);
                                        adapterChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    adapterChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // While online, queued items that can be downloaded and are not
                                // live streams are enqueued again. PLAYING or STREAMING entries
                                // that are not the current track of this playlist are set to
                                // STOPPED.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isOurTrackListPlaying || !match)) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    adapterChanged = true;
                                }
                            }

                            // The current track mirrors the service's state as STREAMING, PLAYING
                            // or PAUSED. A stopped service leaves its entry unchanged.
                            if (isOurTrackListPlaying && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                adapterChanged = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run, and playback states are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    if (isStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isStorageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                adapterChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return adapterChanged;
        }

        @Override
        protected final void onCancelled() {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app1043106.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one, take the
     * saved modes, sync with the service and refresh the list. NOT_LOADED falls back to expanding,
     * and an expansion error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old one. A
                // service with no playlist counts as holding ours.
                boolean audioServiceHasOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602002_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back at once, so the file holds the current
                    // modes.
                    savePlaylist();

                    if (audioServiceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isSeekBarEnabled();
                    updatePlaybackUi();
                    isDebugLogging();

                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }

                    isCacheEnabled();
                }
                return;
            }

            if ("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same steps as a load, but without the extra save or the playback UI refresh.
            // Progress is hidden even when no playlist came back.
            if ("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceHasOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602002_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (audioServiceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheEnabled();
                }

                hideRefreshAction();
                return;
            }

            // Only ERROR enters this block, and PLAYLIST_SAVED needs no action. The status extra
            // must be a PlaylistStatus name, since valueOf throws otherwise.
            if (!"com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING: return;
                    case ERROR_LOADING: return;
                    case ERROR_EXPANDING: hideRefreshAction(); break;
                    default: break;
                    }
                }
            }
        }
    }

    /**
     * Passes the playlist through the manager's static slot, then asks the manager to write it to
     * Audio602002_playlist.json.
     */
    private void savePlaylist() {
        Intent saverIntent = new Intent("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.action.SAVE", null, this, Audio602002_PlaylistManager.class);
        saverIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio602002_playlist.json");

        Audio602002_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saverIntent);
    }

    /**
     * maxAgeMillis limits how old the saved file may be. onCreate passes 0 while the info dialog
     * is involved and one day otherwise. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loaderIntent = new Intent("com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.action.LOAD", null, this, Audio602002_PlaylistManager.class);

        loaderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio602002_playlist.json");

        loaderIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loaderIntent);
    }

    /**
     * visible asks for the pause button, but pause is shown only while the service plays this
     * playlist. Example: Preparing passes true, yet if another playlist is playing, the play
     * button stays visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean playing = visible && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor, the "off" look. SHUFFLE keeps the current
     * icon and tints it with themeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentColor. ONE_TRACK switches to the repeat-one icon, and
     * ALL_TRACKS shows the repeat icon, both in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
}
