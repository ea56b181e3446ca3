/*
 * An Android screen that lists one audio playlist in a RecyclerView, binds to AudioService to play
 * it, and mirrors the player in a control bar with play/pause buttons, seek bar, elapsed and total
 * times, and shuffle and repeat indicators. The playlist is built straight from resource arrays,
 * or, when it is expandable, obtained from Audio264688_PlaylistManager through LOAD, EXPAND and
 * SAVE intents whose results come back as broadcasts. The playlist field and the audioService
 * reference are shared by the service connection, the receivers and the UI handlers.
 * needsPlaylistLoad makes the first autoplay happen once, in whichever of onServiceConnected and
 * refreshList runs last. Binding and receivers are set up in onStart and released in onStop, so
 * player broadcasts only update the screen while it is started. Per-track context menus lead to
 * track info dialogs, ringtone and alarm setting behind permission checks, sharing, and cache
 * actions.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for every control-bar button, receives row clicks and context-menu
 * creation from PlaylistAdapter, and serves as the TrackInfoLoadedCallback owner through
 * clearTrackInfoRequest and setTrackInfo.
 */
public class Audio264688 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener, TrackInfoLoadedCallback.Owner {

    // IDs for context menu groups
    private static final int GROUP_RINGTONES = 1;
    private static final int GROUP_NOTIFICATIONS = 2;
    private static final int GROUP_ALARM_SOUNDS = 3;
    private static final int GROUP_SHARING = 4;
    /**
     * Each context item is added with its group id and with the track position as its item id, so
     * onContextItemSelected reads the group to pick the action and getItemId() to pick the track.
     */
    private static final int GROUP_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected, while onCreateTrackContextMenu
     * itself adds only the info, ringtone, notification, alarm and sharing items.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_MODE_STREAM = 14;
    private static final int GROUP_PLAY_MODE_CACHE = 15;
    private static final int GROUP_PLAYBACK_PLAY = 16;
    private static final int GROUP_PLAYBACK_STOP = 17;
    private static final int GROUP_PLAYBACK_CLEAR = 18;
    private static final int GROUP_PLAYBACK_DELETE = 19;

    // Request codes for the storage permission and the write settings screen
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three REQUEST_SET_* codes serve as the storage permission request code, passed to
     * ActivityCompat.requestPermissions, and as the value held in pendingRequestCode;
     * handleSaveRequest maps each one to a RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen; onActivityResult
     * resumes the pending save request when this code comes back and writing is now allowed.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * getEventKey lowercases this and appends "_event", giving "audio_event".
     */
    private static final String EVENT_KEY_BASE = "Audio";

    /**
     * Private preferences file holding the shuffle and repeat mode names as strings;
     * getShuffleMode and getRepeatMode read them back with valueOf, and setPlaylistMode and
     * setRepeatMode write them.
     */
    private static final String PREFERENCES_FILENAME = "com.ralneto.laguqosidahmodernoffline.AudioActivity";
    private static final String PREFERENCES_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the activity-managed dialogs; onCreateDialog builds each once, and onPrepareDialog
     * runs on every showDialog, which is where the track info fetch is started for
     * DIALOG_PROGRESS.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean firstRun = true;
    /**
     * True while the track info dialog should be visible; set by showTrackInfo and setTrackInfo,
     * cleared by the dialog's OK button or cancel, and saved so a recreated screen can show it
     * again.
     */
    boolean showingTrackInfo;
    /**
     * The track info fields feed onPrepareDialog for DIALOG_TRACK_INFO and go into the saved
     * instance state, so the dialog text survives recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is saved as a parcelable, and when it is non-null the
     * progress dialog's prepare step starts a loader for it; cleared once a result, an error or a
     * cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URI of the live stream whose status page last answered badly; isDifferentHtml compares
     * against it so that stream is not fetched again and just shows empty metadata. Saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track info text, read from the dialog's scroll view on save
     * and reapplied after layout in onPrepareDialog; reset to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Set only on a fresh start, when the saved state is null; refreshList or onServiceConnected
     * clears it after the one-time autoplay check.
     */
    private boolean needsPlaylistLoad;
    private boolean retainingInstance;

    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();

    private AudioServiceReceiver audioServiceReceiver;

    private boolean shareItemEnabled = true;
    private boolean refreshItemEnabled;

    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheServiceHolder pendingCacheService;

    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand; when
     * true, the playlist arrives asynchronously and is saved in onStop, and the refresh menu item
     * is enabled.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item shown as an expandable action view for progress; null when the options menu
     * has not been created yet or refresh is disabled.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a progress display was requested before the menu existed; onCreateOptionsMenu
     * reads it and calls showRefreshButton again once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;

    private SeekBar seekBar;
    private TextView trackTitle;
    /**
     * Last text put in the title view, kept separately so it can be saved in the instance state
     * and compared against the no_track string by the receivers.
     */
    private String statusText;
    private TextView timeTotal;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors are replaced in onCreate by applyToolbarTheme(-1) and again whenever a toolbar
     * swatch arrives.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * cacheBound and pendingCacheService are only set or cleared inside cacheConnection.
     */
    private boolean cacheBound;
    /**
     * serviceBound becomes true in onServiceConnected; bindingPending is set when bindService is
     * called, so onStart does not bind twice and onStop unbinds even if the connection never
     * completed.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate both which context items are added and whether a chosen item acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfoHelper and the sharing code
     * uses it to name the app.
     */
    int appNameResId = -1;

    /**
     * Connection to AudioService; the first successful bind reconciles the screen's playlist with
     * the one the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is cast back to
            // AudioService to call it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Needs audioService set, so it comes after the assignment; it enables the seek bar
            // and starts the one-second progress updates if this playlist is playing.
            updateSeekBar();
            // A service reconnected in the paused state starts the time blinker straight away, as
            // a PAUSED broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes the screen's playlist without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The first autoplay happens here or in refreshList, whichever runs second with
                // both a playlist and a bound service. Both clear needsPlaylistLoad, so it happens
                // once. Both start it only when the service is stopped or paused on another
                // playlist.
                if (needsPlaylistLoad) {
                    // For example, service stopped: track 0 plays. Service paused on this same
                    // playlist: nothing plays, so the paused position is kept. Service paused on
                    // another playlist: track 0 plays.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrack(0);
                    }
                    needsPlaylistLoad = false;
                }
            }

            // Mode indicators are refreshed here because the stored modes may differ from what was
            // shown before binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound it is asked to load the cache file named for
     * this screen, and the cache actions then call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio264688_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be navigated to is decided by the shared ParentResolver
        // for the "material" style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Class names the parent resolution picks from, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264688_activity_title);
    }

    /**
     * Sets up the control bar and list, restores saved state, then chooses how the playlist is
     * obtained: from the cache or expansion via the playlist manager, straight from resources, or
     * by waiting for a load already running.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Audio264688_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and cached; updatePlayPauseButtons repeats the same lookup,
        // so either may find them first.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so it
        // can skip relayout of itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfoHelper.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        // Only a recreated screen has a bundle; each key here matches one written in
        // onSaveInstanceState.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // Info counts as pending if a fetch was running or the dialog was visible; this
            // affects which cache age is accepted below.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // A restored status is pushed back into the title view so the control bar shows the
            // same text as before.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            refreshItemEnabled = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start plays the first track once the playlist is ready.
        needsPlaylistLoad = (icicle == null);

        // If the playlist manager is not already loading, the playlist is requested now; otherwise
        // the load in progress will broadcast PLAYLIST_LOADED to the receiver registered in
        // onStart.
        if (!Audio264688_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264688_track_types, R.array.Audio264688_track_files);
            if (playlistExpandable) {
                refreshItemEnabled = true;
                // Accept any cached playlist while track info is being restored.
                long cacheTimeoutMilliseconds = (showingTrackInfo || trackInfoPending) ? 0 : 24 * 60 * 60 * 1000; // 1 day
                // The normal maximum cache age is 24 × 60 × 60 × 1000 = 86,400,000 ms, the same
                // one-day value onRestart passes.
                loadPlaylistFromCache(cacheTimeoutMilliseconds);
            }
            else {
                // Build the playlist straight from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and class name identify this playlist; the same key is used in
                // expandPlaylist, so both ways of building it describe the same list.
                expander.key = "Audio264688/playlist_746507_245788_264688";
                expander = expander.withResources(this, R.array.Audio264688_track_files, R.array.Audio264688_track_titles, R.array.Audio264688_track_descriptions, R.array.Audio264688_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // The resource playlist is ready at once, so refreshList can attach the adapter
                // and, if the service is already bound, run the first autoplay check.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start during a running load, expandability is recomputed; a recreated
            // screen already restored it from the bundle.
            if (icicle == null) {
                refreshItemEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio264688_track_types, R.array.Audio264688_track_files);
            }

            // An expansion in progress shows the refresh progress now, or defers it until the menu
            // exists.
            if (Audio264688_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

        // The display rotation is read once here and stored; nothing in this method uses it
        // further.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme colors before any toolbar swatch arrives, so the controls are tinted from
        // the start.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the track info state, its scroll offset, the status text and the refresh state so
     * onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", refreshItemEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called with the toolbar colors; -1 for the background leaves the control bar color as it is,
     * and the text color is passed on to the icon tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int primaryTextColor) {

        // The control bar takes the toolbar background so both read as one bar.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(primaryTextColor);
    }

    /**
     * Computes an active color for buttons and times and an inactive color for shuffle and repeat,
     * then tints every control-bar view that is present.
     */
    private void applyToolbarTheme(int primaryTextColor) {
        // -1 means: take the text color from the toolbar theme.
        if (primaryTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeIconColor = primaryTextColor;
        }
        // If the theme attribute is missing, inactive falls back to the active color, so both
        // indicators look switched on.
        inactiveIconColor = activeIconColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeIconColor);
        }

        ImageView v;

        v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them once the modes are known.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and playback state each time the screen loses focus, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date: a finished
     * expansion is run again, and a saved one is reloaded if it is at most one day (86,400,000 ms)
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio264688_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being carried over a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
            // look up its children later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on both OK and cancel stops a recreated screen
                            // from reopening the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and forgets the item, so a recreated
            // screen does not start it again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown; the info dialog is filled from the stored fields,
     * and the progress dialog starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are only written to the views while the dialog is meant to be visible and its
            // view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                updateInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                updateInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                updateInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                updateInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // Only the description section can be long enough to scroll, so the saved offset
                // is reapplied only when it is shown.
                TextView descriptionText = updateInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                if (descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the layout is done.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get status-page metadata over the network; other tracks read tags
                // from an asset or a file.
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose status page failed last time, or whose URI is null, skips the
                    // fetch and shows empty metadata at once.
                    if (isDifferentHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                            public void onDownloaded(StreamMetadata streamMetadata) {
                                showTrackInfo(audioItem, streamMetadata);
                            }

                            public void onError(String response, int code) {
                                // A status page that answered badly is not asked again;
                                // the progress dialog gives way to the error toast.
                                if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP_STATUS) {
                                    lastBadHtml = response;
                                }
                                // On error the request is cleared and the error runnable is posted
                                // to the main thread to take down the progress dialog and show the
                                // message.
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                handler.post(new Audio264688ErrorRunnable(Audio264688.this));
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Empty metadata makes showTrackInfo show just the item's title and
                        // description.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // TrackInfoLoadedCallback reports back through setTrackInfo and
                    // clearTrackInfoRequest on this activity.
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoLoader = task;
                        try {
                            String assetName = audioItem.uri;
                            String subfolder = playlist != null ? playlist.folder : null;
                            // For example, folder "songs" and asset "a.mp3" give "songs/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + assetName : assetName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the request is cleared and the
                            // dialog still shows the item's own title and description instead of
                            // staying on the progress spinner.
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is treated as a file path or URI that FileInfoTask
                        // reads.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    // Shows heading, line and text of a track info section when the value is not empty, hides them otherwise.
    // Returns the text view if it shows the value.
    private TextView updateInfoSection(int headingId, int lineId, int textId, String value) {
        // Needs trackInfoView to be non-null; the only caller checks that first.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
            return text;
        }
        if (heading != null) {
            heading.setVisibility(View.GONE);
        }
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, ringtone
     * only with telephony; the first failure shows a toast and nothing is set.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Check to see if the external storage is available.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the list menu, then keeps or removes share and refresh according to the flags,
     * which the refresh logic may have set before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareItemEnabled) {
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

        // Keeping a reference lets showRefreshButton and hideRefreshButton expand and collapse the
        // item later; a deferred progress request is honored here.
        if (refreshItemEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Lets the base activity add its own items; a false result keeps the menu from being
        // shown.
        if (!super.onCreateOptionsMenu(inflater, menu, false)) {
            return false;
        }

        return true;
    }

    /**
     * Control-bar clicks send actions to the service as intents; prev and next only move the local
     * selection when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 if there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service plays this playlist, previous is its job; otherwise only the
                // highlighted track moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track position, set when the menu was built; id -1 marks items that are
     * not tied to a track and go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        }
        else { switch (item.getGroupId()) {
        // The ringtone, notification and alarm groups share one flow: if system settings are
        // writable, go on to the storage check, otherwise ask for the write-settings permission
        // first while remembering the request and position.
        case GROUP_RINGTONES:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    handleSaveRequest(REQUEST_SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                }
            }
            handled = true;
            break;

        case GROUP_NOTIFICATIONS:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    handleSaveRequest(REQUEST_SET_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
            }
            handled = true;
            break;

        case GROUP_ALARM_SOUNDS:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    handleSaveRequest(REQUEST_SET_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                }
            }
            handled = true;
            break;

        // Shares a text line built from the item's title, artist, album and year, plus the URI for
        // downloadable items, through any app that accepts plain text.
        case GROUP_SHARING:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String shareText = getNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            handled = true;
            break;

        // Storing the item and showing the progress dialog is enough: onPrepareDialog then starts
        // the right loader for it.
        case GROUP_INFO:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            handled = true;
            break;

        // Download-and-play asks the bound cache service directly, or starts AudioCacheService
        // with AUTOPLAY true when it is not bound; live streams and non-downloadable items are
        // skipped.
        case GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {

                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
                        startService(intent);
                    }

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            handled = true;
            break;

        case GROUP_DOWNLOAD_ONLY:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, false);
                    } else {
                        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;

        // Cancelling needs the bound cache service; without it the selection does nothing.
        case GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            handled = true;
            break;

        // Both play-mode groups play the chosen track in the same way.
        case GROUP_PLAY_MODE_STREAM:
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case GROUP_PLAY_MODE_CACHE:
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Acts only when the chosen row is the service's current track on this playlist, and then
        // sends the service's pause action.
        case GROUP_PLAYBACK_PLAY:
            if (audioService != null && playlist != null) {
                boolean stillOnTheSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (stillOnTheSameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;

        case GROUP_PLAYBACK_STOP:
            if (audioService != null && playlist != null) {
                boolean stillOnTheSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (stillOnTheSameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            handled = true;
            break;

        // Clears the stored listening progress for the track; if it is the one playing, the player
        // is also rewound to 0 before the rows are redrawn.
        case GROUP_PLAYBACK_CLEAR:
            if (audioService != null && playlist != null) {
                boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean stillOnTheSameTrack = isPlayingPlaylist && playlist.isCurrentIndex(position);
                boolean refreshScreen = false;
                if (stillOnTheSameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Rewind the current track.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    refreshScreen = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    refreshScreen = true;
                }
                if (refreshScreen) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;

        // Deletes the cached file through the bound cache service, or by a DELETE intent to
        // AudioCacheService when it is not bound.
        case GROUP_PLAYBACK_DELETE:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;

        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        }

        return handled;
    }

    /**
     * Clears the request fields at once, then on the main thread removes the progress dialog,
     * fills the info fields from the item and any stream metadata, and shows the info dialog.
     */
    void showTrackInfo(AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        final AudioItem item = audioItem;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Metadata other than null and the object from StreamMetadata.empty() adds the
                    // current song and the listener figures; otherwise only the item's own title
                    // is used.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        StringBuilder stringBuilder;
                        String newline = System.getProperty("line.separator");
                        // For example, item title "Radio One" with song "Tune" gives "Radio One",
                        // two line separators, then "Tune".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(item.title)
                                .append(newline)
                                .append(newline)
                                .append(streamMetadata.getSongTitle());
                            trackInfoTitle = stringBuilder.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        stringBuilder = new StringBuilder();
                        // Builds five lines: online or offline by whether status is non-zero,
                        // current and unique listeners, peak, maximum, and bitrate.
                        stringBuilder.append((streamMetadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            .append(newline)
                            .append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_bitrate, streamMetadata.bitrate));
                        trackInfoShoutcast = stringBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields are not shown by this path; empty strings make
                    // updateInfoSection hide their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called from the task callback when loading ends without data for the dialog, so a later
     * request can start fresh.
     */
    @Override
    public void clearTrackInfoRequest() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Stores the loaded tags and marks the dialog as showing; opening it is left to the caller.
     */
    @Override
    public void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
    }

    /**
     * True when the URI is non-null and differs from the last failing status page; for example, a
     * null URI gives false, so the fetch is skipped.
     */
    private boolean isDifferentHtml(String uri) {
        boolean result;
        if (uri != null) {
            result = !uri.equals(lastBadHtml);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Before API 23 apps may write system settings without asking; from 23 on the user must allow
     * it per app.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * pendingRingtoneType here holds the track position, not a ringtone type; both pending fields
     * wait for onActivityResult, and any choice other than OK clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the system settings page for this app directly.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * -1 in either field means no save request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * When the user returns from the write-settings screen, a pending request continues to the
     * storage check only if both values are set and writing is now allowed; if writing is still
     * refused, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleSaveRequest(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then either asks for storage permission, with an explanation first if
     * the system says to show one, or performs the set right away and clears the pending state.
     */
    private void handleSaveRequest(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // WRITE_EXTERNAL_STORAGE is checked at run time; without it the set is postponed until
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio264688.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already granted, the request code picks the RingtoneManager type for
            // the chosen position.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One click listener serves both buttons; it tells them apart by the which argument, and a
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();

    }

    /**
     * pendingRingtoneType holds the position saved by handleSaveRequest; the set happens only if
     * the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every result, granted or not, so a later result
        // cannot reuse a stale position.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Options menu actions; items left unhandled here, which include the shuffle items, also go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // This item always shows the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll state, then rebuilds the playlist through the playlist manager with
        // refresh progress shown.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        // Prefers the service's now-playing text and current item's URI; otherwise uses the
        // playlist's current item; if still empty, a line naming the app. For example, title
        // "Song" of a downloadable item gives the listening_to text for "Song", a space, then its
        // URI.
        case R.id.share:
        {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The service reports the no_track string when idle, and that text is not worth
                // sharing.
                if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isDownloadable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item1.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
        }

        // The shuffle items change the mode without a toast; handled stays false, so the base
        // class also receives them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat items need a playlist; without one they fall through to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is known and its playlist matches this screen's playlist; most
     * control and broadcast handling depends on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when asked and the service plays this playlist; otherwise the
     * play button shows.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {

        boolean focused = showPauseButton && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (focused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (focused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The stored name is read with SEQUENTIAL as its default, so a result comes from preferences
     * whenever they exist; valueOf throws on a name that is not a ShuffleMode. The playlist and
     * service are consulted only when preferences are missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String playlistMode = sharedPreferences.getString(PREFERENCES_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatMode = sharedPreferences.getString(PREFERENCES_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Keeps statusText in step with the view so the text can be saved and compared later.
     */
    private void setTrackTitle(String trackTile) {
        statusText = trackTile;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(trackTile);
        }
    }

    /**
     * Applies the mode to the screen's playlist and the service's playlist, shuffling each when
     * the mode is SHUFFLE, then updates the indicator, stores the mode and optionally shows a
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast_text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when it is not the same
                // playlist as the screen's, so one list is not shuffled twice.
                if (playlist == null || servicePlaylist.isEqualTo(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode already sees the new
                // value.
                editor.putString(PREFERENCES_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast_text != null && toast_text.length() > 0) {
            showToast(toast_text);
        }
    }

    /**
     * Repeat goes to the service through its setter, to the screen's playlist, to the indicator
     * and to preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace the text instead of stacking messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to active; the other modes also reset the image to the shuffle
     * icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // No toast messages required here.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SHUFFLE: {
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL:
            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * ONE_TRACK swaps to the single-repeat icon; ALL_TRACKS and OFF share the repeat icon and
     * differ only by active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // No toast messages required here.
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case ALL_TRACKS: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                // The SRC_IN filter on the next line replaces this one, so the active color is
                // what shows.
                button.setColorFilter(color);
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF:
            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age; the result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expansion.
     */
    private void loadPlaylistFromCache(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.LOAD", null, this, Audio264688_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264688_playlist.json");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the playlist manager with a playlist carrying this screen's key, modes and class,
     * sends the track resource ids to expand from, and shows refresh progress until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264688_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio264688/playlist_746507_245788_264688";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio264688_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264688_track_files);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264688_track_titles);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264688_track_descriptions);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264688_track_types);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264688_playlist.json");
        // Asks the manager to save the expanded playlist itself, so the next start can load it
        // from the file.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Expanding the refresh action view shows progress; if the menu is not built yet, the flag
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds to the player, registers the three receivers once each, and syncs the seek bar; onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindingPending stops a second bind while the first is still connecting.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and errors update
        // the control bar via AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results, load, not loaded, saved, expanded and error, reach
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar in case the service was already bound and kept playing while the
        // screen was stopped.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio264688_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so unbinding is needed even if
        // onServiceConnected never ran.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so later calls look them up again; updateSeekBar also treats a
        // null trackTitle as a sign to reload the title from the service.
        trackTitle = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Toggled on each blink tick to alternate the elapsed time between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position each time it runs and reposts itself every 1000 ms while playing;
     * it stops when the service stops playing, or when the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the time blinks at the tick rate the BlinkHandler
            // uses.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the seek bar up again, then enables it only when the service plays this playlist; with
     * a track loaded it sets the maximum to the duration, shows position and total, and starts
     * progress updates when playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view means the title has not been shown since the last stop or
                    // track start, so it is filled from the service.
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int total = audioService.getDuration();
                    // A total of -1 means no duration is known and is shown as 0:00.
                    if (total != -1) {
                        setTimeTotal(TimeFormatter.format(total));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener each time; only touches from the user seek, and only when the
                // service plays this playlist, while the elapsed time follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                );

                // Play/pause visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Gives "audio_event" from the base "Audio".
     */
    private static String getEventKey() {
        String base = EVENT_KEY_BASE.toLowerCase();
        return base + "_event";
    }

    /**
     * Stops the blinker so no more ticks are posted, cancels any metadata fetch and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker posts to the main thread until it is stopped.
        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Attaches the adapter on first use, otherwise swaps the playlist in; then restores the saved
     * scroll position and, on a fresh start with the service bound, runs the one-time autoplay
     * check.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264688));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Activity-level preferences; listIndex is written by savePlaylistState as the first
            // fully visible row.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // This check needs both the playlist and the bound service; onServiceConnected makes
            // the same check, so whichever comes second starts playback.
            if (needsPlaylistLoad && playlist != null && audioService != null) {
                boolean playlistsAreEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    // The player is stopped, or paused on a different playlist.
                    playTrack(0);
                }
                needsPlaylistLoad = false;
            }
        }
    }

    /**
     * Marks the position current, then, if the adapter has an item there and the service is known,
     * gives the service this playlist and starts it at that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the new
                // now-playing text.
                trackTitle = null;
                // When the service is not bound, the play intent is also used to bind, so the
                // control bar connects once it starts.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = submenu.findItem(selectedItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkItem = submenu.findItem(selectedItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Negative positions, which do not name a row, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Titles the menu with the track name and adds info and the enabled actions; an invalid
     * position or missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Devices without telephony never see the ringtone item.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(GROUP_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(GROUP_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(GROUP_ALARM_SOUNDS, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(GROUP_SHARING, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Assumes telephony unless the manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        result = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the share line: title, then artist, album and year in parentheses when any exist,
     * then the URI for downloadable items; with no title only the URI is used. For example,
     * "Song", artist "A" and year "2000" give "Song (A, 2000)". The result is always wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        StringBuilder stringBuilder = new StringBuilder();

        if (audioItem != null) {
            String name = null;
            if (audioItem.title != null && audioItem.title.length() > 0) {
                name = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    stringBuilder.append(name).append(" (");
                    if (haveArtist) {
                        stringBuilder.append(artist);
                        if (haveAlbum) {
                            stringBuilder.append(", ").append(album);
                        }
                        if (haveYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        stringBuilder.append(album);
                        if (haveYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                } else {
                    stringBuilder.append(name);
                }

                if (audioItem.isDownloadable()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" ");
                    }
                    stringBuilder.append(audioItem.uri);
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                stringBuilder.append(audioItem.uri);
            }
        }

        return getString(R.string.listening_to, stringBuilder.toString());
    }

    /**
     * Saves the first fully visible row, 0 if none, and the playlist's playback state and current
     * index to activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static holder, then asks it to write
     * the JSON file; PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.SAVE", null, this, Audio264688_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264688_playlist.json");
        Audio264688_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the screen's own playlist, no index mapping is
                // needed; only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing a different playlist keeps it; the new one is not pushed.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // searched in the new playlist by equality, then by URI; for example, a track
                    // moved from index 3 to 5 is found at 5.
                    if (position == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes the service's playback state so the rows show it playing
                // or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies playlists delivered by the playlist manager: replaces the screen's playlist, carries
     * over the stored modes, syncs the service and redraws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; true also when the service has none.
                boolean playlistsAreEqual = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio264688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back, which refreshes the saved file.
                    savePlaylist();
                    if (playlistsAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist starts the blinker so the paused time
                    // shows as it does after a bind.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, for example one older than the maximum age, leads to a
                // full expansion.
                expandPlaylist();
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsAreEqual = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio264688_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished, so the refresh progress is collapsed even if no playlist
                // came back.
                hideRefreshButton();
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only an
                    // expansion error changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the results of SetRingtoneService; neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            } else if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Updates the control bar from player broadcasts; all of them are ignored unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
                    // valueOf throws for a missing or unknown state string.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateExtra);
                    switch (newState) {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time, stops the blink with the time left
                    // visible, and clears the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and pause button and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Playing rereads duration and position through updateSeekBar, which also
                    // restarts the one-second updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrent != null) {
                            blinker.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after any state change so per-track play indicators stay
                    // current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a text arriving while the player is stopped
                    // is blanked, unless the title currently shows no_track.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on a track change.
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states in line with the player; returns whether the list needs redrawing.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; both doInBackground and onPostExecute read the activity's
         * playlist, services and list through it.
         */
        Audio264688 activity;

        @Override
        protected final Object doInBackground(Object [] params) {
            boolean result;
            // Without a playlist or a bound cache service there is nothing to sync and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageReady();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item makes no track count
                    // as current.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numtracks = activity.playlist.size();
                    result = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < numtracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean current = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cache entry marked available is marked unavailable when
                                // storage is not ready or its file is gone.
                                if (cacheItem.available && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setAvailable(url, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded when auto download is on; entries
                                // still marked playing or streaming that are not the current track
                                // are set to stopped.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !current)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's state follows the player: streaming or playing
                            // while it plays, paused while it is paused.
                            if (playingPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only availability is checked, since play states cannot be
                    // known.
                    int numtracks = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < numtracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).available
                                && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setAvailable(url, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
