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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own control-bar click listener and the adapter's row-click and context-menu
 * listener, so the adapter created in refreshPlaylistAdapter routes taps and long presses back
 * into this class.
 */
public class Audio602024 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercases the literal and appends the suffix, giving "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The same string resource is also set as the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602024_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static parentHelper, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Candidate parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Called by the base class to inflate audio_main. onCreate uses the recycler view from this
     * layout without a null check, so the layout has to contain it; the other controls are
     * optional.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Process-local broadcast hub obtained in onCreate. All three receivers register and
     * unregister through it, so service and playlist-manager broadcasts never leave the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states with the playlist; onStop cancels it with
     * interruption allowed and drops the reference.
     */
    private PlaylistCacheTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate looks it up once through AppInfo, and the share paths
     * pass it to AppInfo.getAppName when they need the app name as a fallback message.
     */
    int appNameRes = -1;
    /**
     * Set when a refresh spinner is requested before the options menu has produced refreshItem.
     * onCreateOptionsMenu then starts the spinner, and startRefreshSpinner clears the flag. The
     * flag is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true the options menu keeps its refresh action. It is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a list that the playlist manager must load or expand,
     * rather than one built directly from resources. It decides whether onRestart, onStop and the
     * menu involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on screen. It may be null until the manager delivers it, and it may be
     * replaced by the service's own instance when both hold the same playlist, so its index and
     * state follow playback.
     */
    private Playlist currentPlaylist;
    /**
     * The refresh action captured from the menu, or null while no menu exists or the menu was
     * built without it.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, and they are saved and
     * restored so the dialog can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open. It is cleared by the dialog's OK and cancel paths and
     * saved so a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Group id and track index of a sound request that is waiting on a permission dialog or on the
     * system write-settings screen, with -1 in both meaning nothing is pending. The permission
     * result, the dialog cancel paths and the immediate success path reset both to -1.
     */
    private int pendingPermType = -1;
    private int pendingPermTrack = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so playback actions check it for null before use.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, the download and delete menu actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheController cacheController;
    /**
     * A single reused toast, so quick shuffle or repeat toggles replace the shown message instead
     * of queueing new ones.
     */
    private Toast messageToast = null;

    /**
     * Fallback tints used until applyThemeColors resolves the theme. accentColor tints the main
     * controls and the active indicators, while defaultColor tints the inactive shuffle and repeat
     * icons.
     */
    private int accentColor = 0xdfffffff;
    private int defaultColor = 0xdfffffff;

    /**
     * serviceBindPending marks a bindService call that has not yet connected. onStart skips
     * binding while either flag is set, and onStop unbinds when either is set, so a bind still in
     * flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen. All of them start as true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink, flipped on each blinkHelper tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from metadata callbacks runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, and -1 before that.
     */
    private int rotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean configChanging;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, either in onServiceConnected or in refreshPlaylistAdapter with a bound service, and
     * then reset to -1. pendingAutoPlay requests track 0 in the same way and is cleared when used.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    private static boolean enabled = true;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it to null. That is why the null checks in onStart
     * prevent double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether the title may be overwritten, and it is
     * saved with the instance state.
     */
    private String statusText;

    /**
     * Builds the control bar and list, restores saved dialog and spinner state, then chooses how
     * the playlist arrives: built at once from resources, loaded through the manager, or left to a
     * manager that is already running. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio602024_activity_title);
        // The control bar lives in a ViewStub. Inflating it here is what makes the play, pause and
        // indicator buttons below findable by id.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout, so that lookup
            // finds the inflated bar only if its layout carries that id.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because updatePlayButtons toggles them
        // repeatedly. The other buttons only need a click listener, so they stay local.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the view
        // itself, which suits the frequent notifyDataSetChanged calls made from state broadcasts.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is resolved only once. The share menu and the context-menu share
        // fall back to it when a track yields no text.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameId(this);
        }
        boolean refreshPlaylist = false;
        // The saved state is read before the playlist decision below. refreshPlaylist becomes true
        // when the info dialog was open or an item was still waiting for its info, and that forces
        // an immediate reload.
        if (savedInstanceState != null) {
            refreshPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refreshPlaylist;
            // These keys must match the ones written in onSaveInstanceState exactly, or the values
            // come back as null, false or 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last status line goes back into the title at once, without waiting for the
            // service to reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request, refresh-action flag and expandability survive recreation. They
            // matter when the manager is still busy and the branch below skips recomputing them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack picks a track to start once both the playlist and the service are ready.
        // The default of -1 means nothing starts on its own.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, the playlist source is chosen now: expandable lists go through
        // loadPlaylist, and fixed lists are built synchronously from the four resource arrays.
        if (!Audio602024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602024_track_types, R.array.Audio602024_track_files);
            // Expandable lists also get the refresh action. The max age is 0 when track info was
            // showing or being fetched before recreation; otherwise it is DateUtils.DAY_IN_MILLIS,
            // which is 86,400,000.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passed as the max-age extra in milliseconds.
                loadPlaylist(refreshPlaylist || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list is built in place from the files, titles, descriptions and types
                // arrays, given the same save path that expandPlaylist uses, and shown at once. No
                // manager broadcast follows in this case.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.savePath = "Audio602024/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio602024_track_files, R.array.Audio602024_track_titles,
                        R.array.Audio602024_track_descriptions, R.array.Audio602024_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // With currentPlaylist still null, getShuffleMode and getRepeatMode take the saved
                // preferences, which default to SEQUENTIAL and OFF.
                resourceExpander.playlistMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager was already loading or expanding, started by an earlier instance. On a
            // start with no saved state, the expandable flags are computed here, because the load
            // branch was skipped and the saved values are absent.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602024_track_types, R.array.Audio602024_track_files);
            }
            // A manager still busy from before the recreation gets its spinner back.
            // startRefreshSpinner remembers the request until the menu exists.
            if (Audio602024_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout, and onDelayedAdLoad loads it again into the same
        // container.
        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAd);

        // The rotation is read from the default display of the window service, and the field keeps
        // -1 if no display is returned.
        Display display =
                ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        // onToolbarSwatchReady later repaints with the swatch's colors.
        applyThemeColors(-1);
    }

    /**
     * Called with the colors chosen for the toolbar. A primary color of -1 keeps the control bar's
     * background, and an accent of -1 falls back to the theme's text color in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int newAccentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // The bar is found by the stub's id after inflation and painted to match the toolbar.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(newAccentColor);
    }

    /**
     * Chooses accentColor, derives defaultColor from it, then tints every control-bar view. If
     * newAccentColor is -1 and the toolbar theme attribute resolves to 0, accentColor keeps its
     * previous value, which at first is the field default. defaultColor equals accentColor unless
     * the theme supplies a secondary color based on it.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int colorsTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorsTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, colorsTheme));
            }
        }
        else {
            accentColor = newAccentColor;
        }

        defaultColor = accentColor;
        int colorsTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorsTheme != 0) {
            defaultColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, colorsTheme), accentColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its pixels with the tint, so the icons
        // take the accent color whatever their drawable color.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the muted defaultColor. updateShuffleButton and
        // updateRepeatButton switch them to accentColor when their mode is active.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Receives the bound AudioService. On connect it redraws the bar, gives the service this
     * playlist when the service has none, adopts the service's instance when both hold the same
     * playlist, then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            refreshPlaybackState();
            // A paused track from this playlist makes the elapsed-time label blink again after
            // rebinding, since onStop stopped the blink.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist and starts at
                // offset 0 with resume off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                else {
                    // For the same playlist, the service's instance is adopted so that the current
                    // index and play state match what is playing, and the adapter is pointed at
                    // it. A different playlist on the service is left alone.
                    if (currentPlaylist.isSamePlaylist(audioPlaylist)) {
                        currentPlaylist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An index from the launching intent takes precedence over pendingAutoPlay. Each
                // is cleared once it has been used, so reconnecting does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are repainted with the effective modes now that the service can serve as a
            // fallback source.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * When the cache service connects, it selects audio_cache.dat and then merges
     * Audio602024_cache.dat into it, in that order. On disconnect the bound flag and
     * cacheController are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio602024_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label between visible and invisible, and BlinkHandler
     * repeats the tick while started. stopBlinking stops it and forces the label visible, so the
     * label never stays hidden.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds the player service and registers the three receivers, then refreshes the playback bar.
     * Each step is skipped if already done, so a second onStart without an onStop neither binds
     * twice nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // PLAYER_TYPE extra of 0 travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev794332.app1043106.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev794332.app1043106.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.ERROR");
            // A broadcast with no categories still matches, because IntentFilter only requires
            // that every category on the intent also appear in the filter.
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev794332.app1043106.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter audioPlaylistFilter = new IntentFilter(
                    "com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioPlaylistFilter.addAction("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioPlaylistFilter.addAction("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioPlaylistFilter.addAction("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioPlaylistFilter.addAction("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.ERROR");
            audioPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioPlaylistFilter);
            }
        }
        // This runs even before the bind completes. With audioService still null, it puts the bar
        // into its idle, no_track state.
        refreshPlaybackState();
    }

    /**
     * When the screen returns from the background, an expandable list is resynced from the status
     * the manager recorded: EXPANDED starts a fresh expansion, and SAVED reloads, accepting a copy
     * up to one day old. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio602024_PlaylistManager.readStatus(this);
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

    /**
     * Each time the screen leaves the foreground, the list scroll position and the playlist's
     * state and index are stored for restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * A base-class hook for a deferred ad load. It loads the banner into the same container that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAd);
    }

    /**
     * Tears down, in order, what onStart set up: it saves the playlist, cancels the cache pass,
     * unbinds, unregisters the receivers, then resets the bar's cached views, spinner and blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding. An expansion
        // started by expandPlaylist requests its own save when it finishes.
        if (playlistExpandable && !Audio602024_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) allows the worker thread to be interrupted. Clearing the reference lets a
        // later pass start fresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still connecting, or one whose service disconnected, is undone too.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar null, a pending progressUpdater run returns without rescheduling, so the
        // one-second updates end. Both views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The paused-time blink stops with the screen; onServiceConnected starts it again while
        // paused.
        stopBlinking();
    }

    /**
     * Cancels a track-info lookup that is still running and forgets the waiting item, so no result
     * reaches this screen after it is gone. audioService is dropped before the base class
     * finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The framework calls this only when the activity is about to be recreated with retained
     * state, so the method sets configChanging. The base class's retained object is returned
     * unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, and the names must stay identical on both sides.
     * The scroll offset is taken from the live dialog view only while the info dialog is showing;
     * otherwise no TrackInfoScrollY key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * State is restored in onCreate, so this override only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio602024_PlaylistManager to expand the resource-defined tracks and then save them to
     * Audio602024_playlist.json. A template playlist carrying the save path and the current modes
     * is handed over before startService, so it is in place when the EXPAND intent arrives. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        // The intent uses the application context, so the request does not hold this activity.
        Intent intent = new Intent(
            "com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio602024_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.savePath = "Audio602024/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio602024_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602024_track_files);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602024_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602024_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602024_track_types);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio602024_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use, then restores the
     * scroll position and resolves any pending auto-play. Auto-play runs only when the service is
     * stopped, or is paused on a different playlist; in every other case nothing starts, and the
     * request is still cleared. Example: autoPlayTrack is 3 and the service is paused on this
     * playlist, so nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context, the row-click listener and the
            // context-menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio602024);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        // Without a bound service the request stays pending, and onServiceConnected consumes it
        // instead.
        if (currentPlaylist != null && audioService != null) {
            boolean doAutoPlay = false;
            if (autoPlayTrack >= 0) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = currentPlaylist.isSamePlaylist(currentServicePlaylist);
                boolean serviceStopped = audioService.isStopped();
                if (serviceStopped) {
                    doAutoPlay = true;
                }
                else {
                    boolean servicePaused = audioService.isPaused();
                    if (servicePaused) {
                        if (!samePlaylist) {
                            doAutoPlay = true;
                        }
                    }
                }
                if (doAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else {
                if (pendingAutoPlay) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(currentServicePlaylist);
                    boolean serviceStopped = audioService.isStopped();
                    if (serviceStopped) {
                        doAutoPlay = true;
                    }
                    else {
                        boolean servicePaused = audioService.isPaused();
                        if (servicePaused) {
                            if (!samePlaylist) {
                                doAutoPlay = true;
                            }
                        }
                    }
                    if (doAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * True when a service is bound and holds the same playlist as the screen, whatever its play
     * state. It gates every broadcast and control that acts on the service's playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A row tap from the adapter. A negative position is dropped before it reaches playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the position in the screen's playlist and starts it on the service with a play
     * intent carrying TRACK_INDEX. Nothing is sent when the adapter has no item there or no
     * service is bound. If the binding has dropped, the same intent is used to bind again;
     * otherwise the bar refreshes at once.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // The index is set even if the play request below is skipped, so the selection can
            // move without playback.
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service always takes this list, replacing whatever it played before, and starts
            // at offset 0 with resume off.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackState write the new track's
            // title instead of keeping the old text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private static final String AUDIO_ACTIVITY_PREFS_NAME =
        "com.mivorio.dev794332.app1043106.AudioActivity";

    /**
     * A private preferences file shared by the shuffle and repeat helpers. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the screen playlist, repaints the indicator, stores
     * the mode name under REPEAT_MODE, then shows the message if it is non-empty. commit writes
     * synchronously, so an immediate restart reads the new value.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the screen list and to the service's list. In SHUFFLE the screen list is
     * reshuffled, and the service list is reshuffled only when its order differs from the screen
     * list's or there is no screen list, which avoids reshuffling a list whose order already
     * matches. The mode is stored under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (currentPlaylist != null ? !audioPlaylist.hasSameOrder(currentPlaylist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleButton(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tries the saved preference first, then the playlist's mode, then the service's, then OFF.
     * getSavedRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the
     * later fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Follows the same order as getRepeatMode: the saved preference, the playlist, the service,
     * then SEQUENTIAL. A stored preference therefore overrides whatever a freshly loaded playlist
     * carries.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.playlistMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                }
                else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Reads the REPEAT_MODE name back into the enum. A stored name with no matching constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads the PLAYLIST_MODE name written by applyShuffleMode, defaulting to SEQUENTIAL when
     * nothing was stored.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row index that saveListPosition stored in the activity's own preferences, or
     * to 0 when none was stored.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player-state name and current index. Example: row 3 is cut off at the top and
     * rows 4 to 9 are fully visible, so 4 is stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share action is pinned to the toolbar with its icon when enabled. The refresh action is
     * kept only when refreshNeeded; it is captured in refreshItem, and a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes every time the
     * menu opens. Any shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlaylistMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                int idToUse = 0;
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    idToUse = R.id.shuffle_mode_off;
                }
                else {
                    idToUse = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(idToUse);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                int idToUse = 0;
                switch (repeatMode) {
                    case OFF: idToUse = R.id.repeat_mode_off; break;
                    case ONE_TRACK: idToUse = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: idToUse = R.id.repeat_mode_all; break;
                    default: idToUse = R.id.repeat_mode_off; break;
                }
                item = submenu.findItem(idToUse);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when this screen handled the item or the base class did.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat choices apply only once a playlist exists. Otherwise handled stays false and
            // super handles the item.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // The message is chosen in this order: the service's now-playing text unless it is the
            // no_track placeholder, plus the current item's web URL; otherwise the screen
            // playlist's current item through buildShareText; and, if that leaves it empty,
            // "listening to" with the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrackStr = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrackStr)) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                }
                else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1) {
                    message = buildShareText(currentPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Sends the service's stop action and reports the item as handled even when no service
            // is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first, so the list returns to it when PLAYLIST_EXPANDED
            // brings the new list and refreshPlaylistAdapter restores the position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    // Context menu handling

    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Group ids tag each context-menu item with its action. Values 1 to 3 also serve as
     * storage-permission request codes, because requestRingtonePermission passes the group id as
     * the code.
     */
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    /**
     * The track-info entry uses 6, and onContextItemSelected also handles groups 11 to 19.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * position is the track index. It is stored as each item's id, so onContextItemSelected can
     * read the index back with getItemId. Nothing is added for an index the playlist rejects.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (currentPlaylist != null &&
            currentPlaylist.isValidIndex(position)) {
            audioItem = currentPlaylist.getItem(position);
            // A row whose item is null gets the generic header and no track-info entry, but it
            // still gets the sound and share entries.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on a device that hasTelephony reports as a phone.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_GROUP_ID, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(ALARM_SOUND_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(SHARE_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist track index and the group id carries the action, as built
     * in buildContextMenu. An id of -1 is not a track row and goes to super. For the three
     * sound types the order of steps is: write-settings permission, then storage permission, then
     * setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case RINGTONE_GROUP_ID:
                // When writing system settings is already allowed, the flow goes straight to the
                // storage permission. Otherwise the system settings screen comes first, and
                // onActivityResult resumes the flow with the same pending choice.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettings(RINGTONE_GROUP_ID, index);
                    }
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_SOUND_GROUP_ID, index);
                    }
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettings(ALARM_SOUND_GROUP_ID, index);
                    }
                }
                break;
            // Shares the chosen row's text. buildShareText wraps even an empty result in
            // listening_to, and the app-name fallback covers an empty outcome. A missing playlist
            // or item shows an error toast instead.
            case SHARE_GROUP_ID:
                if (canShare) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String message = buildShareText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // pendingItem has to be set before showDialog, because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            case TRACK_INFO_GROUP_ID:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download the track into the cache, then play it.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            // The play intent is wrapped in an immutable PendingIntent and handed
                            // to the cache service along with the download request. It carries the
                            // track index, the playlist id, the manager's action prefix, the title
                            // and a second PendingIntent that reloads Audio602024_playlist.json.
                            // Each PendingIntent takes its own request code from IdGenerator.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev794332.app1043106.audio.action.PLAY",
                                null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio602024_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio602024_PlaylistManager.createLoadIntent(this, "Audio602024_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            serviceIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                            // attached.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev794332.app1043106.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queue the track for download.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.trackType.isLiveStream()) {
                            // Same checks as the download-and-play case, but no play intent is
                            // built, and the fallback intent carries AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev794332.app1043106.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Keep the cached file.
            case 13:
                // Has an effect only while the cache service is bound, since no fallback intent
                // exists for this action.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.setKeep(audioItem.uri, true);
                    }
                }
                break;
            // Play the track.
            case 14:
                playTrack(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause the current track.
            case 16:
                // Acts only when the row is the current track of the playlist the service is
                // playing. Otherwise the choice does nothing, although the method still returns
                // true.
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stop the current track.
            case 17:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Start the track over from the beginning.
            case 18:
                // On the playing track, this seeks to 0 and clears the saved progress. On any
                // other track it only clears the saved progress, which needs the cache service.
                // The list is redrawn only when one of these happened.
                if (audioService != null && currentPlaylist != null) {
                    boolean handled = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getItemUri(index), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getItemUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached file.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // Deletes directly through the bound cache service, or sends a DELETE
                        // intent carrying the item's URI when none is bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                "com.mivorio.dev794332.app1043106.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group consumes the event, even when its preconditions failed and
        // nothing was done.
        return true;
    }


    /**
     * Storage-permission request codes. They equal the sound group ids, which
     * onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * This value differs from 1 to 3, so onActivityResult can recognise the return from the system
     * settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The second step of the sound flow. It records the pending choice, then sets the sound at
     * once if WRITE_EXTERNAL_STORAGE is granted. Otherwise it requests the permission, first
     * showing a rationale dialog when the system advises one.
     */
    private void requestRingtonePermission(final int groupId, final int index) {
        pendingPermType = groupId;
        pendingPermTrack = index;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from pendingPermType, which still
                                    // holds the group id recorded at the start of this call.
                                    ActivityCompat.requestPermissions(Audio602024.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermType = -1;
                                    pendingPermTrack = -1;
                                    break;
                                default:
                                    pendingPermType = -1;
                                    pendingPermTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermType = -1;
                            pendingPermTrack = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    groupId);
            return;
        }
        switch (groupId) {
            case RINGTONE_GROUP_ID:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_GROUP_ID:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default: break;
        }
        // The immediate path clears the pending choice after use, as onRequestPermissionsResult
        // does for the asynchronous path.
        pendingPermType = -1;
        pendingPermTrack = -1;
    }


    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton. A back press
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }


    /**
     * Maps request codes 1 to 3 back to sound types and sets the pending track only when the first
     * result is a grant. An empty grantResults, which the platform delivers when the request is
     * interrupted, counts as a denial. The pending choice is cleared for every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermType = -1;
        pendingPermTrack = -1;
    }


    /**
     * The first step when system settings are not yet writable. It explains the need, then opens
     * the system's manage-write-settings screen for this package. REQUEST_WRITE_SETTINGS routes
     * the return to onActivityResult, which continues with requestRingtonePermission if access is
     * now granted.
     */
    private void requestWriteSettings(final int groupId, final int index) {
        pendingPermType = groupId;
        pendingPermTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =  new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names this application, so the settings screen opens
                            // directly at its toggle.
                            intent.setData(Uri.parse("package:com.mivorio.dev794332.app1043106"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermType = -1;
                            pendingPermTrack = -1;
                            break;
                        default:
                            pendingPermType = -1;
                            pendingPermTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermType = -1;
                    pendingPermTrack = -1;
                }
            });
    }


    /**
     * Below API 23, WRITE_SETTINGS is granted at install, so the result is true. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // AudioItem info dialog handling

    static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs that onCreateDialog and onPrepareDialog handle, passed to
     * showDialog and removeDialog.
     */
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * The inflated info layout, kept so that onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, and onCreate reloads
     * the playlist when one was waiting.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, or null. A lookup result is accepted only while this is set.
     */
    InfoLoadTask pendingLoadTask;
    /**
     * The last stream URL whose status page failed. Lookups for that URL skip the network, and the
     * value survives recreation. It is volatile because the load listener may write it off the
     * main thread.
     */
    volatile String lastBadUrl;

    /** Ends the lookup: no task runs and no item waits for its info. */
    void resetTrackInfo() {
        pendingLoadTask = null;
        pendingItem = null;
    }

    /** A freshly filled info dialog starts at the top. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a lookup and shows its result, with the dialog work posted to the main thread. A
     * resolved track appends its song title after a blank line and builds the stream status block;
     * an empty or null result shows only the item title and no status. Artist, album and year are
     * always blanked, and the description comes from the item. Example: item "Radio X" with song
     * "Song A" gives "Radio X", a blank line, then "Song A".
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack track) {
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears, so the two
                    // never stack.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    if (track != null && track != ResolvedTrack.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                    eol + eol + track.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block reads online or offline according to whether
                        // streamStatus is non-zero, then shows current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast =
                            getString(track.streamStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, track.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, track.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, track.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI and for one equal to lastBadUrl. Any other URI counts as
     * changed.
     */
    private boolean isNewUrl(String uri) {
        boolean changed = false;
        if (uri != null) {
            if (!uri.equals(lastBadUrl)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Builds each of the two managed dialogs once. Their contents are filled in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the task and clears pendingLoadTask.
                // Results that arrive later are dropped because a cancelled InfoLoadTask never runs
                // onPostExecute.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            // The inflated layout is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a dismissed
            // dialog is not shown again after recreation.
            case DIALOG_ID_TRACK_INFO: {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView =
                        LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each labelled section, hiding its heading, divider and text when
     * the value is empty. For the progress dialog, starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View view = null;
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // A missing or empty title is replaced by the track_has_no_title
                            // string, so the title line is never blank.
                            String title = trackInfoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
                        }
                        // Each section is a heading, a divider and a text view that are shown or
                        // hidden together. The artist, album and year sections follow the same
                        // pattern below.
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        view = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is restored in a post, so it runs after layout has
                                // measured the new text. trackInfoScrollY is 0 after a fresh
                                // lookup and the saved offset after recreation.
                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                                break;
                            }
                        }
                        else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live-stream metadata is fetched only when isNewUrl reports a URL not known to
                    // be bad. Otherwise the item's own details are shown without metadata.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            // A BAD_STATUS_PAGE or NO_STATUS_PAGE failure records the URL in
                            // lastBadUrl, so later lookups of that stream go straight to the
                            // item's own details.
                            MetadataTask.LoadListener loadListener = new MetadataTask.LoadListener() {
                                @Override
                                public void onLoadFailed(String url, int errorCode) {
                                    if (errorCode == MetadataTask.BAD_STATUS_PAGE || errorCode == MetadataTask.NO_STATUS_PAGE) {
                                        lastBadUrl = url;
                                    }
                                }

                                @Override
                                public void onTrackResolved(final ResolvedTrack track) {
                                    // A result counts only while pendingLoadTask is set. Without a
                                    // result or a task, the progress dialog is simply removed and
                                    // the waiting item forgotten.
                                    if (audioItem != null && track != null &&
                                            pendingLoadTask != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(audioItem, track);
                                            }
                                        });
                                    }
                                    else {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                    }
                                }
                            };
                            MetadataTask loadTask = new MetadataTask(loadListener);
                            pendingLoadTask = loadTask;
                            loadTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, ResolvedTrack.empty());
                        }
                    }
                    else {
                        // Items that are not streams read their tags either from a bundled asset
                        // or from the cache, and Audio602024MetadataCallback receives the result.
                        pendingItem = audioItem;
                        MetadataCallback loadListener = new Audio602024MetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask loadTask = new AssetMetadataTask(loadListener);
                            pendingLoadTask = loadTask;
                            try {
                                String url = audioItem.uri;
                                // A lookup restored while the playlist still loads has no folder.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                loadTask.execute(afd);
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened ends the lookup with an empty
                                // result, so the dialog shows only the item's title and
                                // description.
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ResolvedTrack.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            CacheMetadataTask loadTask = new CacheMetadataTask(loadListener);
                            pendingLoadTask = loadTask;
                            loadTask.execute(audioItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }


    /**
     * Handles the return from the system settings screen. If writing is now allowed and a choice
     * is still pending, the flow continues to the storage-permission step; otherwise the pending
     * choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 &&
                        pendingPermTrack != -1) {
                    requestRingtonePermission(pendingPermType, pendingPermTrack);
                }
            }
            else {
                pendingPermType = -1;
                pendingPermTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }


    /**
     * The final step of the sound flow. It checks, in order, that external storage is mounted,
     * that a playlist exists, that the index is valid with an item, that the item is not a live
     * stream and, for a ringtone, that the device is a phone. Each failure shows a toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type other than the three RingtoneManager values this screen passes.
     */
    private String getRingtoneLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Requires a bound cache service and a non-empty name, then asks the service for the full path
     * and checks that the file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without both a service and a playlist. When the service has no list, the
        // method simply hands this one over.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service list already has the same content as currentPlaylist, no index
                // needs moving and only the player state is copied.
                Playlist.prepareComparison();
                if (!serviceList.contentEquals(currentPlaylist)) {
                    // A service list from a different playlist makes the method return early, so
                    // the new list is not handed over.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the item being
                    // played. Otherwise the playing item is found in the new list, first by
                    // identity and then by URI. Example: the service plays "b.mp3" at old index 2
                    // and the reloaded list holds it at 5, so the new list's current index becomes
                    // 5.
                    int targetIndex = serviceList.getCurrentIndex();
                    if (targetIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            targetIndex = playlist.indexOf(serviceItem);
                            if (targetIndex == -1) {
                                targetIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(targetIndex)) {
                        playlist.setCurrentIndex(targetIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the control bar from the service's broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback started elsewhere never changes this
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app1043106.broadcast.STATE_CHANGED".equals(action)) {
                String audioState =
                    intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                AudioService.State state =
                    AudioService.State.valueOf(audioState);
                switch (state) {
                    // Preparing shows the pause button, resets the position to 0:00 and stops any
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the elapsed-time blink, which the Preparing, Playing and
                    // Stopped states stop.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Stopped resets the bar and clears the title unless it already shows the
                    // no_track text, which stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the rows reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1043106.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION, 0 when absent, feeds both the seek bar and the elapsed label, but
                // only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1043106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev794332.app1043106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While the service is stopped, any other
                // text is blanked unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text="";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev794332.app1043106.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app1043106.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the screen is between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app1043106.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's current playlist,
     * keep the effective shuffle and repeat modes, sync the service and refresh the list.
     * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // regenPlaylist decides whether the service is handed the new list again after
                // syncing: only when a service is bound and holds no list or the same playlist.
                // Example: if the service plays another screen's playlist, this is false and that
                // list is left alone.
                boolean regenPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    regenPlaylist = false;
                }
                // The modes are read before currentPlaylist is replaced, so any fallback to the
                // playlist's own modes still sees the old list.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Audio602024_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.playlistMode = oldShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A loaded list is handed back to the manager to save. Expanded lists are not
                    // saved here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (regenPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    // Only the LOADED path refreshes the playback bar and restarts the pause
                    // blink.
                    refreshPlaybackState();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean regenPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    regenPlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();
                Playlist playlist = Audio602024_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.playlistMode = oldShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (regenPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra holds a PlaylistStatus name, and only an expansion error
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles each playlist item's cache record with the files on storage and with the player's
     * state in the background, then redraws the list on the main thread if anything changed.
     * doInBackground dereferences activity, so the field must be assigned before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio602024 activity;

        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean updateNeeded = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                boolean cacheAvailable = NetworkUtils.isStorageMounted();
                boolean deviceOnline = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    // With a bound service, isInSync tells whether the service's current item
                    // belongs to this list. When it does not, current is AudioItem.empty(), and
                    // isSameAs is tested against that instead.
                    boolean isInSync =
                        activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isInSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean targetIsCurrent = audioItem.isSameAs(current);
                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);
                                // A kept file that has vanished, or whose storage is unmounted,
                                // loses its keep flag. A finished download whose file exists
                                // becomes kept, and one whose file is gone is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setKeep(path, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setKeep(path, true);
                                    } else {
                                        cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only while online, and only for
                                // downloadable items that are not streams. Rows marked playing or
                                // streaming that are not the service's current track are set to
                                // STOPPED.
                                if (deviceOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isInSync || !targetIsCurrent)) {
                                    cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A player in any other state
                            // leaves the record unchanged and does not count as an update.
                            if (isInSync && targetIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are untouched.
                    // Example: a DOWNLOADED item whose file exists gets keep set to true and
                    // counts as an update, while a kept item whose file is present is skipped.
                    int count = activity.currentPlaylist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeep(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setKeep(path, true);
                                    } else {
                                        cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            return updateNeeded;
        }


        @Override
        protected void onCancelled() {
        }


        @Override
        protected void onPostExecute(Boolean updateNeeded) {
            // A cancelled task never redraws, and a pass with no changes leaves the list alone.
            if (!isCancelled() &&
                updateNeeded &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    // Playlist UI update

    private void startRefreshSpinner() {
        // With the menu item present, its action view is expanded as the spinner. Otherwise
        // startProgressWhenReady defers the request to onCreateOptionsMenu, which calls back here
        // once refreshItem is set.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Collapses the action view and cancels any deferred start, so a menu created later does not
     * show the spinner.
     */
    void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    // Playback UI Update

    private void refreshPlaybackState() {
        // Looks up the seek bar again on every call. It either fills the bar from the service when
        // the service plays this playlist, or resets everything to the idle state with no_track.
        // The title is rewritten only when no title view is cached, or it holds nothing or
        // no_track, so an error message stays visible.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 from the service means none is known, and the
                    // label shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressUpdater takes over the one-second updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed anew on each refresh. Only user drags seek, and only
                // when this playlist is the one playing, but the label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Sends a LOAD request for the saved file with the given maximum age in milliseconds. The
     * reply reaches PlaylistManagerReceiver only while it is registered, between onStart and
     * onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.action.LOAD",
            null, this, Audio602024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio602024_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * The manager takes the list through setCurrentPlaylist, which is called before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.action.SAVE",
            null, this, Audio602024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio602024_playlist.json");
        Audio602024_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds this playlist;
     * every other case shows play. Exactly one of the two buttons is left visible whenever both
     * exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingCurrentList =
                isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A self-rescheduling one-second tick that updates the bar and the elapsed label and posts
     * itself again only while the service plays. It ends when audioService or seekBar is null,
     * which onDestroy and onStop arrange.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            SeekBar bar = seekBar;
            if (bar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                bar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else {
                bar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                bar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Dispatches control-bar taps by view id, and a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always installs this playlist on the service and starts at its current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int startAt = 0;
                    if (currentPlaylist != null) {
                        startAt = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", startAt);
                    intent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list. Otherwise they only
                // move the screen list's selection and redraw, or show an error toast when there
                // is no list.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then OFF again, each change with a toast.
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * Active shuffle is tinted accentColor. Sequential, and any other mode, restore the plain icon
     * in defaultColor.
     */
    private void updateShuffleButton(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon, and ONE_TRACK uses the repeat-one icon.
     * Active modes are tinted accentColor and OFF uses defaultColor. In ALL_TRACKS the SRC_IN
     * accent filter is the one that remains, since the second setColorFilter replaces the first.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Reuses one toast, created on first use, so a new message replaces the visible one. A null or
     * empty message shows nothing.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (messageToast == null) {
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (messageToast != null) {
                messageToast.setText(message);
                messageToast.show();
            }
        }
    }

    /**
     * Formats "title (album, artist, genre)" with only the parts that are present, appends the URI
     * for web items, or uses the bare URI when there is no title, then wraps the result in the
     * listening_to string. Example: title "Song", no album, artist "Ann" and genre "Jazz" give
     * "Song (Ann, Jazz)". The wrapping also applies to a null item, with an empty argument.
     */
    private String buildShareText(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                message = trackTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.genre;
                boolean includeAlbum = false;
                if (album != null && album.length() > 0) {
                    includeAlbum = true;
                }
                boolean includeArtist = false;
                if (artist != null && artist.length() > 0) {
                    includeArtist = true;
                }
                boolean includeGenre = false;
                if (genre != null && genre.length() > 0) {
                    includeGenre = true;
                }
                if (includeAlbum || includeArtist || includeGenre) {
                    message = message + " (";
                    if (includeAlbum) {
                        message = message + album;
                        if (includeArtist) {
                            message = message + ", " + artist;
                        }
                        if (includeGenre) {
                            message = message + ", " + genre;
                        }
                    }
                    else if (includeArtist) {
                        message = message + artist;
                        if (includeGenre) {
                            message = message + ", " + genre;
                        }
                    }
                    else if (includeGenre) {
                        message = message + genre;
                    }
                    message = message + ")";
                }
                if (audioItem.isWebUrl()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + audioItem.uri;
                }
            }
            else {
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Looks the label up lazily and caches it. Nothing happens if the layout lacks the view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Looks the elapsed label up on first use and caches it. stopBlinking depends on this lookup
     * having happened.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * statusText is updated before the view lookup, so the text is saved with the instance state
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Does nothing until currentTimeView has been looked up. After that it stops the blink and
     * leaves the label visible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
