/*
 * Drives one audio playlist screen. It builds or loads the playlist, lists it in a RecyclerView,
 * and sends play, pause, seek and mode changes to AudioService. Between onStart and onStop it
 * holds the service binding and three local broadcast receivers, and service state flows back
 * through AudioServiceReceiver and a once-a-second position poll. Loading, expanding and saving go
 * through Audio601978_PlaylistManager: the list is passed through its static current-playlist
 * slot, and the results arrive as broadcasts. Row context menus set tracks as system sounds after
 * a permission chain, share them, manage their cache, or show their metadata in managed dialogs.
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
 * Audio playlist screen. It binds to AudioService for playback and listens for the service's and
 * the playlist manager's local broadcasts. It keeps its own Playlist in step with the one the
 * service holds. Transport controls and service broadcasts are mostly gated on
 * isPlayingPlaylist().
 */
public class Audio601978 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private String statusText;
    /**
     * Almost every control path null-checks this field rather than serviceBound. After a
     * disconnect, commands therefore still go to the last connected instance, and playTrack binds
     * again.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack reads it to
     * choose between refreshing the controls and binding again.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set and cleared by cacheConnection. The disconnect callback clears this flag but leaves
     * cacheService itself in place.
     */
    private boolean cacheBound;
    /**
     * When non-null, the download, queue, cancel, progress and delete row actions call it
     * directly. Download, queue and delete fall back to AudioCacheService start intents when it is
     * null, while cancel and progress reset need it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched once in onCreate; onStart registers and onStop unregisters all three receivers
     * through this same instance.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task with interruption allowed and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated content of dialog 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from it while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Scroll offset to put back in dialog 2. It is saved under TrackInfoScrollY and set to 0
     * whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections. Each is saved and restored under its own
     * TrackInfo key, and an empty or null value hides its heading, line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * The row whose info lookup is waiting or running. It survives recreation as GettingTrackInfo
     * and is cleared whenever the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, which is a live metadata, asset tag or cached-file tag reader. It
     * is kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoLoadTask metadataTask;
    /**
     * Declared volatile, so a write from any thread is visible to the next isNewUrl check. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Result of Playlist.isExpandable for the track arrays. When it is true, the list comes from
     * the manager, onStop saves it and onRestart reloads or expands it; it is also saved in the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first point at which both the service and the playlist exist starts track 0,
     * unless the service is already busy. It is cleared once acted on.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;

    /**
     * Resource id of the app label used in share texts. It is -1 until onCreate resolves it, and 0
     * makes getAppName use the package manager's label.
     */
    int appNameRes = -1;
    /**
     * permissionRequest and permissionTrack together form one pending sound request. Every path in
     * this class sets or clears the two at the same time.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    /**
     * Read again from PodcastPreferences each time the screen starts.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Has a fixed size and a LinearLayoutManager. Its adapter is created once by
     * refreshPlaylistView, and several methods cast that adapter to PlaylistAdapter.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    private MenuItem refreshItem;
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item. It is saved as NeedRefreshAction and set to
     * true when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is showing or about to show. Its OK button and cancel clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean trackInfoReady;
    /**
     * This screen's playlist. After onServiceConnected or a load it can be the very instance the
     * service holds, and then index and mode changes made here reach the service too.
     */
    private Playlist playlist;
    private CacheController cacheLoaderRef;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Tint for the transport buttons, the title and the times, and for shuffle and repeat when
     * they are on. The initial value holds until applyToolbarColors replaces it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when off. applyToolbarColors derives it from activeColor through
     * the toolbar theme's secondary color, or copies activeColor when there is no theme.
     */
    private int inactiveColor = -536870913;
    /**
     * The last background color reported to onToolbarSwatchReady, which is painted behind the
     * music controls.
     */
    private int swatchColor;

    /**
     * Per-action switches for the row context menu. buildContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its switch is true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether the toolbar share action is kept when the options menu is built.
     */
    private boolean shareVisible = true;

    /**
     * Toggles the current time label on each tick while playback of this playlist is paused. It is
     * built in onCreate and stopped by resetProgressBlink.
     */
    private BlinkHandler progressBlinker;
    /**
     * The visibility that the next blink tick applies. It starts false, so the first tick hides
     * the label and the second shows it again.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Row to play from the launching intent's AutoPlayTrack extra, or -1. It is used by
     * onServiceConnected or refreshPlaylistView, whichever first sees both the service and the
     * playlist, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultFlag = true;

    /**
     * Receives the AudioService binding. On connect it brings the controls in line with the
     * service, hands the playlist over one way or the other, runs any pending auto-start and
     * finally refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder is expected to be a ServiceBinder; the cast throws ClassCastException for any
        // other binder.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            // This runs before the playlist hand-over below, so the controls first show whatever
            // the service was already doing.
            refreshPlayerUi();
            AudioService audioService = Audio601978.this.audioService;

            // Paused playback of this playlist makes the time display blink, matching the Paused
            // handling in AudioServiceReceiver.
            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                if(progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // With no local playlist yet, as while the manager is still loading, neither the
            // hand-over nor the auto-start runs here. refreshPlaylistView deals with auto-start
            // once the loaded list arrives.
            if(playlist != null && audioService != null)
            {
                // This local shadows the field. From here on, playlist is the service's list and
                // Audio601978.this.playlist is this screen's.
                Playlist playlist = audioService.getPlaylist();

                // An empty service takes this screen's playlist. If the service already plays the
                // same playlist, this screen adopts the service's instance instead, so both share
                // one current index and state, and the adapter is pointed at it. A different
                // playlist in the service is not replaced here.
                if(playlist == null || playlist.size() == 0)
                {
                    // Example: the bind has just created the service and it holds no list. It
                    // takes this screen's list, and from then on both sides share one instance.
                    audioService.setPlaylist(Audio601978.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                else if(Audio601978.this.playlist.isSamePlaylist(playlist))
                {
                    Audio601978.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    // The adapter is pointed at the adopted instance as well, or its rows would
                    // keep reading the list that was replaced.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit AutoPlayTrack from the intent wins over autoStartPending. Both are
                // cleared once used, so a reconnect doesn't start playback again.
                if(autoPlayTrack >= 0)
                {
                    // Unlike refreshPlaylistView, this path plays the requested track without
                    // checking whether the service is busy with another playlist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if(autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The icons are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the now-bound service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding that the row download, cache and progress actions use
     * when it is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // This follows the same binder contract as audioConnection. audio_cache.dat is
            // selected first, then Audio601978_cache.dat is merged.
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio601978_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheLoaderRef is dropped together with the binding.
            cacheBound = false;
            cacheLoaderRef = null;
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return Audio601978.parentChecker.isReachable(this, "material");
    }

    /**
     * The screens this one can return to are listed in the activity_000_classes string array,
     * which is read on each call.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio601978_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates audio_main, the layout whose views onCreate looks up: the music_controls stub, the
     * recycler and contentAdLayout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, then restores the track info state. After that it either
     * asks Audio601978_PlaylistManager for the playlist, or builds it directly from resource
     * arrays. Expandable playlists take the first path and arrive through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601978_activity_title);
        // Each tick flips the current time label between visible and invisible. resetProgressBlink
        // stops the blinker and restores VISIBLE.
        progressBlinker = new BlinkHandler(new Runnable() {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Every control lookup below is null-checked, so a layout without the stub or without some
        // of the buttons still starts, and those controls simply stay inactive.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            // onToolbarSwatchReady's later lookup by R.id.music_controls depends on that id.
            viewStub.setInflatedId(View.NO_ID);

            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; setPlayPauseVisible looks them up again if they are
        // still null.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The previous, next, shuffle and repeat buttons are not cached in fields. onClick tells
        // all of them apart by view id.
        ImageButton rewindButton = (ImageButton)findViewById(R.id.prev);

        if(rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        ImageButton fastForwardButton = (ImageButton)findViewById(R.id.next);

        if(fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // This local flag is true when the saved state showed the info dialog or had a lookup in
        // progress (pendingItem). The field keeps only the saved dialog flag.
        boolean trackInfoReady = false;
        // Unlike the controls, the recycler is used without a null check, so audio_main has to
        // contain R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size means changes to the adapter's contents don't make the RecyclerView
        // re-measure itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved.
        if(appNameRes == -1) {
            appNameRes = AppInfo.getAppNameId(this);
        }

        if(savedInstanceState != null)
        {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoReady = trackInfoReady;
            // The key spelling must match onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A lookup interrupted by recreation is restored as pendingItem. onPrepareDialog for
            // dialog 3 starts the lookup again from it.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null) {
                trackInfoReady = true;
            }

            // The dialog texts are restored so that a recreated dialog 2 shows the same values
            // without a new lookup.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title shown, which may be an error message or the no-track text.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring this carries a spinner request made before recreation over to the new
            // options menu, which starts it in onCreateOptionsMenu.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent newIntent = getIntent();

        if(newIntent != null)
        {
            // getIntent returns the same launching intent after recreation, so the extra is read
            // again on every creation.
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager is mid-load, no second load is requested, and the result arrives
        // through PlaylistManagerReceiver. On recreation the expandable flag comes from the bundle
        // instead of being recomputed.
        if(Audio601978_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The first creation works out the flag now, even though the manager's load or
            // expansion is already under way.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio601978_track_types, R.array.Audio601978_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the menu isn't built yet, the spinner start is only recorded (see
            // startRefreshSpinner).
            if(Audio601978_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio601978_track_types, R.array.Audio601978_track_files);

            if(playlistExpandable)
            {
                // The refresh item stays in the options menu, because selecting it runs
                // launchPlaylistExpand for an expandable list.
                refreshNeeded = true;
                // The maximum age of the saved playlist file is one day, or 0 when the track info
                // dialog was showing or a lookup was pending.
                requestPlaylistLoad(!this.trackInfoReady && !trackInfoReady ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so no manager broadcast follows. refreshNeeded is left as it was, so on a fresh
                // start the refresh item is removed from the menu.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // This is the same savePath that launchPlaylistExpand sets on its builder.
                playlistBuilder.savePath = "Audio601978/playlist_0";
                // fromResources takes the files, titles, descriptions and types arrays and returns
                // the expander that is configured and built below.
                Playlist.PlaylistExpander expander = playlistBuilder.fromResources(this, R.array.Audio601978_track_files, R.array.Audio601978_track_titles, R.array.Audio601978_track_descriptions, R.array.Audio601978_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Both modes come from the saved preferences first, so a rebuilt list starts in
                // the user's last shuffle and repeat choice.
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // ownerClassName tags the playlist with this activity's class, and group 11 sends
                // it to the service as PLAYLIST_ID.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // This creates the adapter now. With no service bound yet, auto-start is left for
                // onServiceConnected.
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is requested on every creation and again in onDelayedAdLoad. AdHelper returns
        // false without doing anything when the slot view is missing.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 means the colors are taken from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Tints the transport controls. A color of -1 takes the active color from the toolbar theme;
     * any other value is used as is. As a color int, -1 is opaque white, so a requested pure white
     * also takes the theme path. Shuffle and repeat start in the inactive color, and
     * updateShuffleIcon and updateRepeatIcon switch them when enabled.
     */
    private void applyToolbarColors(int color)
    {
        if(color == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(themeRes != 0)
            {
                Context themedContext = ThemeUtils.resolveTheme(this, themeRes);
                // Without a toolbar theme, activeColor keeps its previous value.
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor; // fall back to the active color when there's no toolbar theme

        // The theme is resolved again even when a color was passed in, so inactiveColor always
        // derives from the toolbar theme and the new active color.
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if(themeRes != 0)
        {
            Context themedContext = ThemeUtils.resolveTheme(this, themeRes);
            // Example: with a toolbar theme, inactiveColor becomes the theme's secondary color
            // derived from activeColor. Without one, both tints are equal, so shuffle and repeat
            // look the same whether on or off.
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView btn = (ImageView)findViewById(R.id.play);

        if (btn != null)
        {
            // noinspection ResourceType
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);

        if (btn != null)
        {
            // noinspection ResourceType
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The title and the two time labels take the same color as the buttons, so the whole
        // control bar follows one tint.
        TextView txt = (TextView)findViewById(R.id.track_title);

        if (txt != null)
        {
            txt.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(activeColor);
        }

        btn = (ImageView)findViewById(R.id.prev);

        if (btn != null)
        {
            // noinspection ResourceType
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.next);

        if (btn != null)
        {
            // noinspection ResourceType
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_shuffle);

        if (btn != null)
        {
            // noinspection ResourceType
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_repeat);

        if (btn != null)
        {
            // noinspection ResourceType
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextView = (TextView)findViewById(R.id.time_total);

        if (timeTextView != null)
        {
            timeTextView.setTextColor(activeColor);
        }
    }

    /**
     * A background color of -1 leaves the controls' background as it is. The title color always
     * goes to applyToolbarColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // A swatch color other than -1 is kept in swatchColor, and the time colors follow the
        // title color through applyToolbarColors.
        if(backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop, so they are active
     * only while the screen is visible. refreshPlayerUi runs last, with or without a bound
     * service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player mode is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerMode(this);

        // bindRequested blocks a second bindService between the request and onServiceConnected.
        // onStop clears it together with serviceBound.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The action and the AudioService class make an explicit intent. BIND_AUTO_CREATE
            // creates the service if it isn't running and keeps it alive while it is bound.
            Intent intent = new Intent("com.mivorio.dev794332.app1043106.audio.action.START", null, this, AudioService.class);
            // The START intent used for binding carries player type 0.
            intent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this process. A receiver
        // field that is still set means that receiver is already registered.
        if(audioReceiver == null)
        {
            // Five service actions share one receiver, and AudioServiceReceiver tells them apart
            // by action string.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app1043106.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app1043106.broadcast.ERROR");
            // An intent matches only if each of its categories appears in the filter, so senders
            // may add CATEGORY_DEFAULT; the same category is added to all three filters.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null)
        {
            // The results of SetRingtoneService, started by setAsSound, arrive at
            // SetRingtoneReceiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev794332.app1043106.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // This receiver takes the manager's results: loaded, not loaded, saved, expanded and
        // error.
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // When audioService is null this shows the no-track state, and onServiceConnected
        // refreshes again once the binding arrives.
        refreshPlayerUi();
    }

    /**
     * On return to an expandable playlist, the manager's last status is read again. After an
     * expansion the list is expanded again. After a save it is loaded with the same one-day
     * maximum age as in onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            // Ads are dropped on every return to an expandable playlist, so the next interstitial
            // load rebuilds its helpers and rereads the network registry.
            AdHelper.refresh();

            PlaylistStatus status = Audio601978_PlaylistManager.readStatus(this);

            // Any other manager status leaves the current list as it is.
            if(status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can scroll back after the
     * adapter is rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        // onRetainCustomNonConfigurationInstance sets this back to true when the activity is being
        // recreated.
        retainingInstance = false;
    }

    /**
     * Calls the same loadBanner as onCreate, so the helpers are tried in order again for the ad
     * slot.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart. It saves the expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds, unregisters all three receivers and stops the spinner. titleView
     * and seekBar are dropped and looked up again next time.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding. An expansion
        // started by launchPlaylistExpand saves by itself, because it carries
        // SAVE_AFTER_EXPANDING.
        if(playlistExpandable && !Audio601978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background work, and the loops in CacheSyncTask also
            // stop on isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is undone too.
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The paused-time blink stops with the screen; onServiceConnected starts it again while
        // paused.
        resetProgressBlink();
    }

    /**
     * Cancels a running info lookup before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Android calls this only when the activity is being recreated for a configuration change,
        // and onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The names must match exactly, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        if(pendingItem != null) {
            // Without a pending lookup the key is left out, so getParcelable returns null on
            // restore.
            b.putParcelable("GettingTrackInfo", pendingItem);
        }

        b.putString("LastBad7Html", lastBadUrl);
        b.putBoolean("ShowingTrackInfo", trackInfoReady);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // key is written and onCreate reads 0.
        if(trackInfoReady && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        b.putString("TrackInfoTitle", infoTitle);
        b.putString("TrackInfoAlbum", infoAlbum);
        b.putString("TrackInfoArtist", infoArtist);
        b.putString("TrackInfoGenre", infoGenre);
        b.putString("TrackInfoComment", infoComment);
        b.putString("TrackInfoDescription", infoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressStartPending);
        b.putBoolean("NeedRefreshAction", refreshNeeded);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b)
    {
        super.onRestoreInstanceState(b);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and then save
     * it to Audio601978_playlist.json. The playlist goes through the static setCurrentPlaylist
     * before startService, because the intent carries only resource ids and the file name. The
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void launchPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601978_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.savePath = "Audio601978/playlist_0";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // Unlike the builder in onCreate, this one never calls fromResources; the resource arrays
        // travel in the intent extras instead.
        Audio601978_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601978_track_files);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601978_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601978_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601978_track_types);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio601978_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // This starts the spinner, or records the start when the menu isn't ready.
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it again.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls back to the
     * saved position and handles a pending auto-start.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if(playlistView.getAdapter() == null)
        {
            // The activity implements both adapter listener interfaces and is passed for each,
            // along with the row layout for this screen.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601978));
        }
        else
        {
            adapter = (PlaylistAdapter)playlistView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling comes after the playlist is attached, so the saved row index refers to the new
        // rows.
        restoreListPosition();

        // Auto-start runs only once the service is bound and a playlist exists. Until then
        // autoPlayTrack and autoStartPending stay set, so onServiceConnected can act on them.
        if(playlist != null && audioService != null)
        {
            // A negative autoPlayTrack means the launching intent requested no track.
            if(autoPlayTrack < 0)
            {
                if(!autoStartPending) {
                    return;
                }

                Playlist serviceList = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSamePlaylist(serviceList);

                // A running service is left alone: playback that is active, or paused on this same
                // playlist, is not restarted. Track 0 starts only when the service is stopped or
                // paused on another playlist.
                if(!audioService.isStopped() && (!audioService.isPaused() || playlistIsCurrent)) {
                    autoStartPending = false;
                    return;
                }

                // Example: the service is stopped, autoStartPending is set and there is no
                // AutoPlayTrack, so track 0 plays. If the service is instead playing another
                // playlist, nothing starts and the request is cleared.
                playTrack(0);
            }
            else
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistIsCurrent = playlist.isSamePlaylist(serviceList);

                // An explicit AutoPlayTrack follows the same rule. It replaces a stopped player or
                // one paused on a different playlist, and is dropped otherwise. Either way the
                // request is consumed, so a later refresh can't replay it.
                if(audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            autoStartPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row goes to
     * playTrack.
     */
    @Override
    public final void onItemClick(int itemPosition)
    {
        if(itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then sends a play intent with the same index. Nothing is
     * sent when the adapter has no item at that index or audioService is null.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null) {
            // The index is set even without a service, so the row shows as current and the play
            // button later plays it.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = null;

        if(playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }

        if(audioItem != null && audioService != null)
        {
            // The service gets this playlist first, so TRACK_INDEX refers to it. The start
            // position and resume are reset for a fresh start.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);
            // The service instance supplies both its play action and its class, which makes the
            // intent explicit.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            // After onServiceDisconnected, audioService can still be set while serviceBound is
            // false. In that case the service is bound again with the play intent.
            if(!serviceBound)
            {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service again if it has gone, and bindRequested
                // makes the next onStop unbind it.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // With a live binding the controls are refreshed at once; otherwise
                // onServiceConnected refreshes them when the binding arrives.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Repeat and shuffle live in this named file. The list position uses getPreferences(), which
     * is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev794332.app1043106.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this playlist, the icon and the REPEAT_MODE preference; a
     * non-empty message is shown as a toast. commit() writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            // The service, the local playlist and the preference are all updated, so getRepeatMode
            // agrees whichever source it reads from.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on shuffles this playlist. Only when the service's playlist doesn't already
     * play in the same order (hasSameOrder, true for the shared instance), or there is no local
     * playlist, does the service list shuffle on its own.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // shuffle() runs each time SHUFFLE is chosen. Choosing it from the menu while
                // shuffle is already on therefore reorders the list again.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            // For SEQUENTIAL only the mode field changes here; nothing in this method reorders a
            // list for it.
            servicePlaylist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean sameOrder;

                if (playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(playlist);
                } else {
                    sameOrder = false;
                }

                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The preference comes first. loadRepeatPref defaults to OFF, so the playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The preference comes first. loadShufflePref defaults to SEQUENTIAL, so the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode playlistMode = loadShufflePref();

        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode mode = null;
        // Example: a stored "ALL_TRACKS" returns ALL_TRACKS, and with no stored value the default
        // name "OFF" is parsed.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored value must be a RepeatMode constant name; valueOf throws
            // IllegalArgumentException for anything else.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.PlaylistMode loadShufflePref()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored value must be a PlaylistMode constant name; valueOf throws
            // IllegalArgumentException for anything else.
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        // getPreferences is tied to this activity's class, so the listIndex written by
        // saveListState is read back from the same file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the list position, plus the player state and current index when a playlist exists, to
     * this activity's private preferences. onPause and the refresh action call it.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example a row taller than the list;
            // it is stored as 0.
            first = first == RecyclerView.NO_POSITION ? 0 : first;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                if(ed != null)
                {
                    ed.putInt("listIndex", first);

                    if(playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause goes
                    // on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Share is kept only when shareVisible, and refresh only when refreshNeeded. refreshItem is
     * null whenever the refresh item was removed, and startRefreshSpinner relies on that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated anew on every build, so the share and refresh items are removed
        // again each time their flags are off.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner start requested before the menu existed is carried out now.
            if(progressStartPending) {
                startRefreshSpinner();
            }
        }
        else
        {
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
        int itemId = R.id.shuffle_mode_on;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu shuffleMenu = menuItem.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                menuItem = shuffleMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // A repeat mode outside the three cases leaves OFF as the checked entry.
        itemId = R.id.repeat_mode_off;
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu repeatMenu = menuItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = repeatMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items, so after setShuffleMode the item also goes to
        // super and super's result is returned. The repeat items count as handled only when a
        // playlist exists.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always answers with the no-current-track toast and doesn't move the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it afterwards.
                saveListState();
                launchPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String descr = "";

                // The share text is the service's now-playing text, unless it is the no-track
                // placeholder, followed by the track's web URL if it has one. Without a service
                // track, the current playlist item is described. An empty result falls back to the
                // app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String msg = audioService.getNowPlayingText();

                    if ((msg != null && msg.length() > 0) && !msg.equals(getString(R.string.no_track))) {
                        descr = getString(R.string.listening_to, msg);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isWebUrl())
                    {
                        if (descr.length() > 0) {
                            descr = descr + " ";
                        }

                        descr = descr + audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        descr = describeItem(playlist.getCurrentItem());
                    }
                }

                if (descr.length() == 0)
                {
                    descr = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text;
                // it is started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, descr);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // This is marked handled even when no service is bound, so the item never reaches
            // super.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The toolbar stop builds the same intent as the stop button in onClick.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            }
        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * True only when both sides exist and the service's playlist isSamePlaylist() as this one.
     */
    private boolean isPlayingPlaylist()
    {
        if(audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Each entry's item id is the track index, and its group id selects the action: 6 track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected dispatches
     * on the same numbers. Ringtone also requires a phone radio.
     */
    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int itemId)
    {
        if(playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem audioItem = playlist.getItem(itemId);

            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item, and the header uses the generic
                // title when there is none.
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id, with the item id as the track index; -1 goes straight to super.
     * Groups 11 to 19 act on downloads, playback and the cache for that track. Unknown groups also
     * reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        if (itemId != -1)
        {
            Intent intent = null;
            int groupId = menuItem.getGroupId();

            AudioItem selectedItem;

            switch (groupId)
            {
                // Setting a sound needs write-settings access first, then storage permission. When
                // write access is missing, the chain resumes in onActivityResult.
                case 1:
                {
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            // Example: with write access held, group 1 on row 4 calls
                            // ensureStoragePermission(1, 4), which sets the ringtone at once if
                            // storage access is also held.
                            ensureStoragePermission(1, itemId);
                        } else {
                            ensureWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            ensureWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            ensureWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if(shareAllowed)
                    {
                        if (playlist != null)
                        {
                            selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null)
                            {
                                String description = describeItem(selectedItem);
                                String msg = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : description;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6:
                {
                    if(playlist != null)
                    {
                        selectedItem = playlist.getItem(itemId);

                        if(selectedItem != null)
                        {
                            // The item is stored so that onPrepareDialog(3) can start the lookup
                            // when the progress dialog shows.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                default:
                {
                    boolean playbackChanged = false;

                    switch (groupId)
                    {
                        case 11:
                        {
                            if(playlist != null)
                            {
                                selectedItem = playlist.getItem(itemId);

                                // Only downloadable, non-live items are downloaded. If the cache
                                // service is bound it is called directly; otherwise it is started
                                // with an equivalent DOWNLOAD intent.
                                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                                {
                                    int playRequestCode = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = selectedItem.title;

                                    Intent playIntent = new Intent("com.mivorio.dev794332.app1043106.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", itemId);
                                    // Player type 0 is the same value that the binding intent in
                                    // onStart carries.
                                    playIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);

                                    if(playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_ID", playlist.ownerClassName);
                                    }

                                    playIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_MANAGER_PREFIX", Audio601978_PlaylistManager.getActionPrefix());

                                    if(title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev794332.app1043106.extra.TITLE", title);
                                    }

                                    // createLoadIntent builds the manager's load request for the
                                    // same JSON file that requestPlaylistLoad names.
                                    Intent loadIntent = Audio601978_PlaylistManager.createLoadIntent(this, "Audio601978_playlist.json");
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator. Extras are not part of intent
                                    // matching. Two downloads of different tracks that shared a
                                    // code, with flags 0, would both get the first PendingIntent
                                    // back, still carrying its old TRACK_INDEX.
                                    PendingIntent loaderPIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                    // FLAG_IMMUTABLE keeps the loader's extras as built here. The
                                    // play intent carries this loader as PLAYLIST_LOAD_INTENT.
                                    playIntent.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYLIST_LOAD_INTENT", loaderPIntent);
                                    // When the download finishes, this PendingIntent starts
                                    // AudioService on the chosen track. Along with the index it
                                    // carries PLAYLIST_ID, the manager's action prefix and a
                                    // loader PendingIntent for Audio601978_playlist.json.
                                    PendingIntent pintent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                                    if (pintent != null)
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.startDownload(selectedItem.uri, false, true, pintent);
                                        }
                                        else
                                        {
                                            // The DOWNLOAD intent carries the item URI, AUTOPLAY
                                            // set to true and the play PendingIntent.
                                            Intent dlIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            dlIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", selectedItem.uri);
                                            dlIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY", true);
                                            dlIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY_INTENT", pintent);
                                            startService(dlIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        // getService returned null, so neither download path
                                        // starts, and the user is told the audio service could not
                                        // be started.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            break;
                        }

                        case 12:
                        {
                            if (playlist != null)
                            {
                                selectedItem = playlist.getItem(itemId);

                                // Queues the download without autoplay, with the same fallback as
                                // group 11.
                                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                                {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(selectedItem.uri);
                                    }
                                    else
                                    {
                                        Intent dlIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", selectedItem.uri);
                                        dlIntent.putExtra("com.mivorio.dev794332.app1043106.extra.AUTOPLAY", false);
                                        startService(dlIntent);
                                    }
                                }
                            }

                            break;
                        }

                        case 13:
                        {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback here.
                            if (playlist != null && cacheService != null)
                            {
                                selectedItem = playlist.getItem(itemId);

                                if (selectedItem != null) {
                                    cacheService.cancelDownload(selectedItem.uri);
                                }
                            }

                            break;
                        }

                        case 14:
                        {
                            // Groups 14 and 15 both play the row through playTrack, which hands
                            // this playlist to the service with start position 0.
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }

                        case 15:
                        {
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }

                        case 16:
                        {
                            // Pause and stop apply only when the service plays this playlist and
                            // the selected row is its current track.
                            if(audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startPosition = 0;
                                audioService.setResume(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }

                            break;
                        }

                        case 17:
                        {
                            if(audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startPosition = 0;
                                audioService.setResume(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }

                            break;
                        }

                        case 18:
                        {
                            // For the playing track, this seeks to 0 and resets its saved cache
                            // position. Any other track only has its saved position reset, which
                            // needs the cache service. Rows are redrawn only if something changed.
                            if(audioService != null && playlist != null)
                            {
                                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.startPosition = 0;
                                    audioService.setResume(false);
                                    audioService.seekTo(0);

                                    if (cacheService != null)
                                    {
                                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                                    }

                                    playbackChanged = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getItemUri(itemId), 0);
                                    playbackChanged = true;
                                }

                                if(playbackChanged)
                                {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            break;
                        }

                        case 19:
                        {
                            if (playlist != null)
                            {
                                selectedItem = playlist.getItem(itemId);

                                if (selectedItem != null)
                                {
                                    // Deleting falls back to a DELETE intent when the cache
                                    // service isn't bound.
                                    if(cacheService != null) {
                                        cacheService.deleteCachedFile(selectedItem.uri);
                                    }
                                    else
                                    {
                                        Intent delIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        delIntent.putExtra("com.mivorio.dev794332.app1043106.extra.FROM_URI", selectedItem.uri);
                                        startService(delIntent);
                                    }
                                }
                            }

                            break;
                        }

                        default:
                        {
                            // Groups that aren't handled reach super, and its result is returned.
                            // Every handled group returns true.
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                }
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * set is 1 ringtone, 2 notification or 3 alarm, and it doubles as the permission request code.
     * Both values are stored so the rationale dialog and onRequestPermissionsResult know which
     * track to use. They return to -1 once handled or declined.
     */
    private void ensureStoragePermission(int set, int index)
    {
        permissionRequest = set;
        permissionTrack = index;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial that wasn't
            // marked "don't ask again"; the dialog then explains before the request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio601978.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;
                                    }

                                    case Dialog.BUTTON_NEGATIVE:
                                    {
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
            }
            else // No explanation needed, we can request the permission.
            {
                // The answer arrives in onRequestPermissionsResult, with set as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, set);
            }
        }
        else
        {
            // Request sets 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            // getSoundTypeName throws for any other type.
            switch(set)
            {
                case 1:
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a tap
     * outside the dialog goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes are the set values 1 to 3 from ensureStoragePermission and map to sound types
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending set and track are cleared after
     * every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults means the request was interrupted, and nothing is set.
                if((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permissionTrack still holds the row stored by ensureStoragePermission here;
                    // it is cleared only after the switch.
                    setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // These are cleared even after a denial, so a new context menu choice has to start the
        // whole chain again.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Explains, then opens the system screen where this app can be allowed to modify system
     * settings. Request code 50 is matched in onActivityResult. The stored set and track are kept
     * until then.
     */
    private void ensureWriteSettingsPermission(int set, int index)
    {
        permissionRequest = set;
        permissionTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system screen for the
                                // write-settings special access, which a runtime permission
                                // request can't grant.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app so that the screen opens on
                                // this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app1043106"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }

                            default:
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions have no such runtime check, so
     * they report true.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the lookup state at once, then builds the dialog texts on the handler's thread. The
     * handler is created with the activity, so this is the UI thread, and background callbacks can
     * call this method.
     */
    void handleResolvedTrack(final AudioItem item, final ResolvedTrack info)
    {
        // The task and the item are cleared before posting, so a state save in between no longer
        // records a pending lookup.
        metadataTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog(3) dismisses the progress dialog and drops it, so the next
                    // showDialog(3) builds it afresh.
                    removeDialog(3);
                    String statusLabel;

                    // ResolvedTrack.empty() is compared by reference. Like null, it leads to the
                    // plain title with no stats.
                    if(info != null && info != ResolvedTrack.empty())
                    {
                        String nl = System.getProperty("line.separator");

                        if(info.getSongTitle().length() > 0) {
                            // Example: title "Live FM" with song title "News" gives "Live FM",
                            // two line separators, then "News".
                            infoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // The stats text has five lines. First comes online or offline (a non-zero
                        // streamStatus means online), then current and unique listeners, peak,
                        // maximum, and bitrate.
                        statusLabel = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Example: streamStatus 1, 12 current and 30 unique listeners, peak 40,
                        // maximum 100 and bitrate 128 give the online label followed by four lines
                        // formatted from those numbers.
                        infoComment = statusLabel + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoComment = "";
                    }

                    // Artist, album and genre are cleared so that values from a previous track
                    // don't show. onPrepareDialog hides the empty sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    infoDescription = item.description;
                    // A freshly filled dialog starts at the top.
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    // Dialog 2 reads the fields set just above when onPrepareDialog runs.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Ends the lookup: no task runs and no item waits for its info. */
    void finishTrackInfoLoading()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /** A freshly filled info dialog starts at the top. */
    void applyTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Builds "title (album, artist, genre)" from the non-empty parts only. For example, it gives
     * "Intro (Band)" when only the artist is known and just "Intro" when none is. A web URL path
     * is appended after a space, and without a title the path alone is used. The result is always
     * wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";

        if(item != null)
        {
            String title = item.title;

            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if(hasAlbum || hasArtist || hasGenre)
                {
                    // Example: album "A", artist "B" and genre "C" give "Intro (A, B, C)", and
                    // album and genre alone give "Intro (A, C)".
                    s = title + " (";

                    if(hasAlbum)
                    {
                        s = s + album;

                        if(hasArtist)
                        {
                            s = s + ", " + artist;
                        }

                        if(hasGenre)
                        {
                            s = s + ", " + genre;
                        }
                    }
                    else if(hasArtist)
                    {
                        s = s + artist;

                        if(hasGenre) {
                            s = s + ", " + genre;
                        }
                    }
                    else if(hasGenre) {
                        s = s + genre;
                    }

                    s = s + ")";
                }
                else
                {
                    s = title;
                }

                if(item.isWebUrl())
                {
                    if (s.length() > 0) {
                        s = s + " ";
                    }

                    s = s + item.uri;
                }
            }
            else
            {
                // Without a title the URI stands alone, and an empty or null URI leaves s empty.
                String audioFile = item.uri;

                if(audioFile != null && audioFile.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Returns false for null and for the value held in lastBadUrl; live lookups for that path are
     * skipped.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * These are managed dialogs: 2 is track info and 3 is the "getting track info" progress.
     * onCreateDialog runs once per id until removeDialog, while onPrepareDialog runs on every
     * show. That is why the dialog content and the lookup start both live in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch(id)
        {
            case 2:
            {
                // Inflated without a parent, because the AlertDialog supplies its own container.
                // The view is kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing reset trackInfoReady, so a later save records the
                        // dialog as closed.
                        trackInfoReady = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoReady = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, so it shows a spinner instead of a percentage.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog. Without a running task, nothing else happens here.
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        String assetPath;
        View childView;
        TextView textView;
        AudioItem item;

        // Each section (heading, divider line, text) is shown only when its value is non-empty.
        if(dialogId == 2)
        {
            // trackInfoReady keeps the view from being filled before any info was set.
            // trackInfoView is non-null once onCreateDialog(2) has run.
            if(trackInfoReady && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(textView != null)
                {
                    if(infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider line and text are looked up by id, and any view
                // that is missing is skipped.
                childView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(infoArtist != null && infoArtist.length() > 0)
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.GONE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                childView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(infoAlbum != null && infoAlbum.length() > 0)
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.GONE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                childView = trackInfoView.findViewById(R.id.genre_heading);
                lineView = trackInfoView.findViewById(R.id.genre_line);
                textView = (TextView)trackInfoView.findViewById(R.id.genre_text);

                if(infoGenre != null && infoGenre.length() > 0)
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(infoGenre);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.GONE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                childView = trackInfoView.findViewById(R.id.comment_heading);
                lineView = trackInfoView.findViewById(R.id.comment_line);
                textView = (TextView)trackInfoView.findViewById(R.id.comment_text);

                // infoComment holds the five-line stream stats from handleResolvedTrack, or an
                // empty string, which hides this section.
                if(infoComment != null && infoComment.length() > 0)
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(infoComment);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.GONE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                childView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                // The description comes from the playlist item itself, so it can show even when
                // the lookup found nothing.
                if(infoDescription != null && infoDescription.length() > 0)
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is put back only from within the description section. A
                        // dialog without a description keeps its scroll where it is.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out. An
                            // earlier scrollTo would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the runnable runs, so whatever
                                    // value was saved or reset before the post applies.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(childView != null)
                    {
                        childView.setVisibility(View.GONE);
                    }

                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3)
        {
            // item is copied from pendingItem, which a restored state may have filled before the
            // dialog showed.
            item = pendingItem;

            if(item != null)
            {
                // For a live item, a MetadataTask starts unless the path matches lastBadUrl. In
                // that case empty info is shown at once.
                if(item.trackType.isLiveStream())
                {
                    if(isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        Audio601978LoadListener listener = new Audio601978LoadListener(this, item);
                        // The task is kept in metadataTask so that the progress dialog's cancel
                        // and onDestroy can stop it.
                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // Example: a live item whose uri equals lastBadUrl goes straight to the
                        // info dialog, showing only its title and description.
                        handleResolvedTrack(item, ResolvedTrack.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio601978MetadataCallback callback = new Audio601978MetadataCallback(this, item);

                    // isAsset picks the asset-descriptor path; every other non-live item goes to
                    // CacheMetadataTask by its URI.
                    if(item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;

                        try
                        {
                            assetPath = item.uri;
                            // Asset paths are relative to the playlist's folder when one is set.
                            // For example, folder "audio" and path "a.mp3" open "audio/a.mp3".
                            // A lookup restored while the playlist still loads has no folder.
                            String folder = playlist != null ? playlist.folder : null;

                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd works only for assets stored uncompressed; a compressed asset
                            // throws an IOException. The catch then clears the lookup state and
                            // posts Audio601978ShowRunnable instead.
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            // AssetMetadataTask closes the descriptor when it finishes, so it
                            // isn't closed here.
                            task.execute(descriptor);
                        }
                        catch(IOException ex)
                        {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                handler.post(new Audio601978ShowRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items are read by URI, and the same callback receives the
                        // result.
                        CacheMetadataTask task = new CacheMetadataTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Dialog 3 without a pending item posts Audio601978ErrorRunnable.
                if(handler != null) {
                    handler.post(new Audio601978ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; write access is checked again with canWriteSettings(). If
        // access was granted, the stored set and track continue to the storage permission step. If
        // it is still denied, the pending request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(permissionRequest != -1 && permissionTrack != -1) {
                    // Example: after group 2 on row 7 and a grant on the settings screen, this
                    // calls ensureStoragePermission(2, 7).
                    ensureStoragePermission(permissionRequest, permissionTrack);
                }
            }
            else
            {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }

        // super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, disables ringtones.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones (TYPE_RINGTONE) a phone radio. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type are the service's
                        // inputs, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
                        // broadcasts.
                        i.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM only; any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String s = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                s = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                s = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                s = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return s;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            Intent i;
            RecyclerView.Adapter adapter;

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The play button always hands this screen's playlist to the service and
                    // replaces whatever the service held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev794332.app1043106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    // Pause and stop don't check which playlist the service is playing.
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the rows are redrawn, without starting
                // playback.
                if(isPlayingPlaylist())
                {
                    i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    adapter = playlistView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = playlistView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * refreshItem is null until the options menu is built, and stays null when the refresh item is
     * removed. In that case the request is remembered in progressStartPending, which
     * onCreateOptionsMenu checks and the saved state carries across recreation.
     */
    private void startRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Called when an expansion ends or fails, and from onStop.
     */
    void stopRefreshSpinner()
    {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Also clears a start that was still pending.
        progressStartPending = false;
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. Otherwise the times,
     * title and buttons are reset to the no-track state.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up anew on every call, because onStop drops the cached one.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // The maximum and the progress both come from the service in the same units,
                    // so the thumb sits at elapsed divided by duration.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached yet,
                    // or the title is unset or the no-track placeholder. A message set by the
                    // ERROR broadcast therefore stays until one of those holds.
                    if(titleView == null || !(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int elapsed = audioService.getCurrentPosition();

                    // -1 from the service means the position is unknown, shown as 0:00.
                    if(elapsed != -1)
                    {
                        seekBar.setProgress(elapsed);
                        setCurrentTime(TimeFormat.format(elapsed));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if(duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else{
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Starts the once-a-second progress updates. The chain stops by itself
                        // once the service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. Only user drags seek,
                // and only while the service still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            // A drag while another playlist plays only moves the time label; no
                            // seek is sent to the service.
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The visibility follows isPlaying, and setPlayPauseVisible filters it again
                // through isPlayingPlaylist.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                // This branch is also taken when the service exists but plays another playlist, so
                // this screen's bar stays idle.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while it plays and reschedules itself. A pause or
     * stop ends the chain until refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // audioService is null only before the first connection or after onDestroy, and in
            // that case the chain ends.
            if(audioService == null) {
                return;
            }

            // seekBar is null after onStop, which also ends the chain.
            if(seekBar != null)
            {
                int elapsed = audioService.getCurrentPosition();

                if (elapsed != -1)
                {
                    seekBar.setProgress(elapsed);
                    setCurrentTime(TimeFormat.format(elapsed));
                }
                else
                {
                    // -1 is passed on as it is, and SeekBar clamps it to 0.
                    seekBar.setProgress(elapsed);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio601978_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.LOAD", null, this, Audio601978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio601978_playlist.json");
        // Example: onCreate passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the limit, or 0 when
        // the info dialog was showing or a lookup was pending.
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Carries the service's current track position and player state over to a freshly loaded playlist
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Without a bound service or a loaded list nothing happens, and the caller keeps the new
        // list without handing it over.
        if(audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.prepareComparison();

                // If the service still holds this screen's previous playlist (contentEquals), the new
                // list keeps its own current index and only the player state is copied. Otherwise
                // the new list is handed over only when it isSamePlaylist() as the service's. A
                // different playlist in the service is left alone.
                if(!servicePlaylist.contentEquals(this.playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service playlist's index is reused in the new list only while it still
                    // points at the item the service is actually playing. A stale index or -1
                    // falls back to searching for that item.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service plays item X, but its list now has Y at X's old index,
                    // so the new list is searched for X instead.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if(current != null)
                        {
                            // The search tries indexOf first, then the item's path through
                            // indexOfUri. If both give -1, the new list's index stays unchanged
                            // via isValidIndex below.
                            index = loadedPlaylist.indexOf(current);

                            if(index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Only an index that isValidIndex() accepts is applied; otherwise the new list
                    // keeps its own current index.
                    if(loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // This is copied even when the service list equals the old one, so the new list
                // shows the same playing or paused state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // This is reached whenever the service is bound, the new list is non-null and the
            // early return above didn't fire. That includes the case where the service had no
            // playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist goes through the static setCurrentPlaylist before the service starts; the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.action.SAVE", null, this, Audio601978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", "Audio601978_playlist.json");
        // The static slot holds one playlist at a time, and each save or expand request overwrites
        // it.
        Audio601978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only while
     * playing and while the service plays this playlist.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean isPlaying = playing && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after every shuffle change and on connect, so the icon follows getShuffleMode.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (btn != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // noinspection ResourceType
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Keeps the current drawable and only applies the active tint.
                case SHUFFLE:
                {
                    // noinspection ResourceType
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // noinspection ResourceType
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only by tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);

        if (btn != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // noinspection ResourceType
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // noinspection ResourceType
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // noinspection ResourceType
                    btn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    // noinspection ResourceType
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // noinspection ResourceType
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace its text instead of queuing
     * several messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and, unlike titleView and seekBar, is not dropped in onStop.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * currentTimeView is also the view the blinker toggles, so blinking and resetProgressBlink
     * need it to be looked up first.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no view is found. It is saved in the instance state and
     * compared against the no-track text elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The blinker may have left the time invisible, so stopping it also restores VISIBLE. Nothing
     * happens while currentTimeView is still null.
     */
    private void resetProgressBlink()
    {
        if(progressBlinker != null)
        {
            TextView view = currentTimeView;

            if(view != null)
            {
                progressBlinker.stop();
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs in the background and reconciles the cache service's entries with this playlist.
     * activity must be set before execute(). It returns whether any entry changed, and the list is
     * redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio601978 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // True when any cache entry's keep flag or state was changed during the run.
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if(activity.playlist == null || activity.cacheService == null)
            {
                if(activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            else
            {
                // Storage and network are checked once per run, not once per item.
                boolean storageMounted = NetworkUtils.isStorageMounted();
                boolean online = NetworkUtils.isAvailable();

                if(activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When serviceHasPlaylist is false, isCurrentItem only feeds the STOPPED check
                    // below, where !serviceHasPlaylist already decides the outcome.
                    AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();

                    // The loop stops early once cancelled; onStop cancels the task.
                    for(int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Rows without a cache entry skip the checks below and only get the
                            // current-track mirroring further down.
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A cached entry stays cached only while storage is mounted and its
                                // file exists at getCacheFilePath. Otherwise it is marked
                                // uncached.
                                if(cacheItem.cached)
                                {
                                    // Example: a cached entry whose file was deleted, or any
                                    // cached entry while storage is unmounted, gets
                                    // setKeep(false).
                                    boolean cached = false;

                                    if(storageMounted)
                                    {
                                        boolean exists;

                                        if(activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && (new File(activity.cacheService
                                                .getCacheFilePath(cacheItem.fileName))).exists())
                                        {
                                            exists = true;
                                        }
                                        else
                                        {
                                            exists = false;
                                        }

                                        if(exists)
                                        {
                                            cached = true;
                                        }
                                    }

                                    if(!cached)
                                    {
                                        activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry becomes cached under the same condition,
                                    // and otherwise resets to NONE. Either way it counts as a
                                    // change.
                                    boolean cached = false;

                                    if(storageMounted)
                                    {
                                        boolean exists;

                                        if(activity.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && (new File(activity.cacheService
                                                .getCacheFilePath(cacheItem.fileName))).exists())
                                        {
                                            exists = true;
                                        }
                                        else
                                        {
                                            exists = false;
                                        }

                                        if(exists)
                                        {
                                            cached = true;
                                        }
                                    }

                                    if(cached)
                                    {
                                        activity.cacheService.setKeep(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState fileState = cacheItem.state;

                                // While a network is up, QUEUED entries are enqueued again when
                                // they are still downloadable and not live.
                                if(online && fileState == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if((fileState == CacheItem.CacheState.PLAYING || fileState == CacheItem.CacheState.STREAMING) && (
                                        !serviceHasPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING entry that isn't the service's
                                    // current track is marked STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(serviceHasPlaylist && isCurrentItem)
                            {
                                // These states are written on every run, so the current track's
                                // entry counts as changed whenever it is playing or paused.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the cached and DOWNLOADED checks run.
                    int numTracks = activity.playlist.size();

                    for(int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(uri);

                                if(cachedItem.cached)
                                {
                                    boolean cached = false;

                                    if(storageMounted)
                                    {
                                        boolean exists;

                                        if(activity.cacheService != null && cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0 && (new File(activity.cacheService
                                                .getCacheFilePath(cachedItem.fileName))).exists())
                                        {
                                            exists = true;
                                        }
                                        else
                                        {
                                            exists = false;
                                        }

                                        if(exists)
                                        {
                                            cached = true;
                                        }
                                    }

                                    if(!cached)
                                    {
                                        activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = false;

                                    if(storageMounted)
                                    {
                                        boolean exists;

                                        if(activity.cacheService != null && cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0 && (new File(activity.cacheService
                                                .getCacheFilePath(cachedItem.fileName))).exists())
                                        {
                                            exists = true;
                                        }
                                        else
                                        {
                                            exists = false;
                                        }

                                        if(exists)
                                        {
                                            cached = true;
                                        }
                                    }

                                    if(cached)
                                    {
                                        activity.cacheService.setKeep(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object r)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean result = (Boolean)r;

            // Redraws only after a completed run that changed something.
            if(!isCancelled() && result && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1043106.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1043106.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded playlists replace this screen's playlist,
     * and NOT_LOADED triggers an expansion. SAVED needs nothing, and ERROR only stops the spinner
     * after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist newPlaylist;

            String action = intent.getAction();

            if("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist servicePlaylist = null;
                boolean playlistIsCurrent;

                if(audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                }

                // This must be worked out before playlist is replaced below. It is true when the
                // service holds no playlist or holds this screen's current one, and false without
                // a service, so audioService is non-null whenever it is true.
                if(audioService == null) {
                    playlistIsCurrent = false;
                } else if(servicePlaylist != null) {
                    playlistIsCurrent = servicePlaylist.isSamePlaylist(playlist);
                } else {
                    playlistIsCurrent = true;
                }

                // The modes are read before the swap and applied to the new list, so a reload
                // keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                // The loaded list is read from the manager's static slot; the broadcast itself
                // carries no playlist.
                newPlaylist = Audio601978_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // applyLoadedPlaylist runs first, so the new list has the service's index and
                    // state before the adapter shows it.
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again here. An expanded one is saved by the manager,
                    // because launchPlaylistExpand sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if(playlistIsCurrent)
                    {
                        // Example: the service held no playlist before the load, so
                        // playlistIsCurrent was true and the service now gets the new list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    AudioService audioService = Audio601978.this.audioService;

                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else
            {
                if("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // PLAYLIST_NOT_LOADED answers a load request, and the playlist is then built
                    // by expansion instead.
                    launchPlaylistExpand();
                }
                else if("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    // This handling matches PLAYLIST_LOADED except that it doesn't save, refresh
                    // the player controls or start the blink, and it stops the spinner.
                    Playlist servicePlaylist = null;
                    boolean playlistIsCurrent;

                    if(audioService != null) {
                        servicePlaylist = audioService.getPlaylist();
                    }

                    if(audioService == null) {
                        playlistIsCurrent = false;
                    } else if(servicePlaylist != null) {
                        playlistIsCurrent = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        playlistIsCurrent = true;
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaylistMode playlistMode = getShuffleMode();
                    newPlaylist = Audio601978_PlaylistManager.getCurrentPlaylist();

                    if(newPlaylist != null)
                    {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.playlistMode = playlistMode;
                        applyLoadedPlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());

                        if(playlistIsCurrent)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    stopRefreshSpinner();
                }
                else if(!"com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                    if("com.mivorio.dev794332.app1043106.Audio601978.PlaylistManager.broadcast.ERROR".equals(action))
                    {
                        String statusString = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS");

                        if(statusString != null)
                        {
                            // The status extra must be a PlaylistStatus constant name; valueOf
                            // throws otherwise.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                            switch (status)
                            {
                                case ERROR_SAVING:
                                {
                                    break;
                                }

                                case ERROR_LOADING:
                                {
                                    break;
                                }

                                case ERROR_EXPANDING:
                                {
                                    stopRefreshSpinner();
                                    break;
                                }

                                default:
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Everything is ignored unless the service plays
     * this playlist, so playback of another playlist doesn't touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev794332.app1043106.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1043106.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant. An unknown name throws
                // IllegalArgumentException and a missing one throws NullPointerException.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                    {
                        String msg;

                        if(audioService != null)
                        {
                            msg = audioService.getNowPlayingText();
                            setTrackTitle(msg);
                        }

                        // Pause shows while preparing, before sound starts.
                        setPlayPauseVisible(true);
                        resetProgressBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayerUi reads the duration and position again and restarts the
                        // one-second poll while the service plays.
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetProgressBlink();
                        break;
                    }

                    case Stopped:
                    {
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetProgressBlink();

                        // Stopping clears a real title but leaves the no-track text in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Paused:
                    {
                        // Play shows and the blink starts. The position poll ends by itself
                        // because isPlaying is now false.
                        setPlayPauseVisible(false);

                        if(progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;
                    }
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev794332.app1043106.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Example: SEEK_POSITION 65000 moves the bar to 65000 and the label to
                    // TimeFormat.format(65000); a missing extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev794332.app1043106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if("com.mivorio.dev794332.app1043106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg;
                boolean playerInactive;

                msg = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.NOW_PLAYING_TEXT");

                if(msg != null && msg.length() != 0)
                {
                    // New text that arrives after a stop is blanked while a title other than the
                    // placeholder is shown. An empty or missing text shows the no-track
                    // placeholder.
                    if(audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Example: after a stop the title reads "Song A", so an incoming "Song B"
                        // shows as an empty title, while an empty incoming text shows the no-track
                        // string.
                        playerInactive = true;
                    } else {
                        playerInactive = false;
                    }

                    if(playerInactive) {
                        msg = "";
                    }
                }
                else {
                    msg = getString(R.string.no_track);
                }

                setTrackTitle(msg);
            }
            else if(!"com.mivorio.dev794332.app1043106.broadcast.TRACK_CHANGED".equals(action))
            {
                if("com.mivorio.dev794332.app1043106.broadcast.ERROR".equals(action))
                {
                    // TRACK_CHANGED needs nothing here. An ERROR message is shown in the title
                    // line.
                    String msg = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.ERROR_MESSAGE");

                    if(msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
