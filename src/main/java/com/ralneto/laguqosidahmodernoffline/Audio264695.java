/*
 * Runs a screen that lists audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls that drive the bound AudioService through start intents. A playlist
 * is built on the spot from resource arrays, or, when it can be expanded, loaded or expanded by
 * Audio264695_PlaylistManager, which hands the list over through its static current-playlist slot
 * and announces the result to PlaylistManagerReceiver. Playback state, position and title
 * broadcasts from the service reach AudioServiceReceiver, which updates the seek bar, buttons and
 * title only while the service plays this screen's list. Context-menu actions set a track as a
 * sound after the write-settings and storage permission checks, share or download tracks, or show
 * track details through dialogs 3 (progress) and 2 (details). Shuffle and repeat modes persist in
 * the PREFS_KEY preferences, and the list scroll position and playback state persist in the
 * activity's own preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio264695 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved under
     * "StatusText" and restored in onCreate, and compared with the no_track string to decide
     * whether a stopped player blanks the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfoHelper.getAppNameResId, and the
     * share actions pass it to AppInfoHelper.getAppName when no track text is available.
     */
    int accentColor = -1;
    /**
     * True when Playlist.isExpandable finds that the resource arrays describe a list that the
     * playlist manager must load or expand; it makes onStop save the list and onRestart check
     * whether it needs reloading.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create with no saved state; the first of onServiceConnected or
     * refreshPlaylistView to see both a playlist and the service may start track 0, then clears it
     * so autoplay happens once.
     */
    private boolean refreshOnStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    // Progress
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * false. Saved across recreation.
     */
    private boolean needRefreshAction;
    // Track info
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Vertical scroll offset of the track-details scroll view, saved in onSaveInstanceState and
     * applied by a posted scrollTo when dialog 2 is prepared; showTrackInfo resets it to 0 for
     * each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the details dialog: filled by showTrackInfo or the
     * file and asset callbacks, read by onPrepareDialog case 2, where a null or empty value hides
     * its heading, line and text rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; set before showDialog(3), cleared on success, error
     * or cancel. A non-null value restored in onCreate means a fetch was interrupted and the saved
     * playlist must be reused.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Response text from the last metadata fetch that failed with a bad page or an HTTP status
     * error; isNewStatus treats a URL equal to this text as already tried. Marked volatile so a
     * write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    // MediaPlayer
    private AudioService audioService;
    /**
     * The seek bar and time views are looked up lazily by findViewById; onStop clears seekBar and
     * trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause sit in the same slot: updatePlayPauseButtons shows exactly one of them at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Constants
    private final static String EVENT_KEY_PREFIX = "Audio";
    /**
     * File name handed to the playlist manager for load, save and expand, so all three work on the
     * same saved list.
     */
    private final static String SAVED_PLAYLIST_FILENAME = "Audio264695_playlist.json";
    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; the list position
     * and playback state go to getPreferences instead, a separate per-activity file.
     */
    private final static String PREFS_KEY = "com.ralneto.laguqosidahmodernoffline.AudioActivity";
    /**
     * These three keys live in the getPreferences file written by savePlaybackState; only
     * LIST_INDEX_KEY is read back, in refreshPlaylistView.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    private final static String PLAYLIST_STATE_KEY = "playerState";
    private final static String PLAYLIST_TRACK_KEY = "currentTrack";
    /**
     * Shuffle and repeat modes are stored as enum name() strings under these keys and read back
     * with valueOf.
     */
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Concatenated with PLAYLIST_SUB_DIR to form the expander key
     * "Audio264695/playlist_746507_245788_264695", used both when building the list directly and
     * when asking the manager to expand it.
     */
    private final static String URL_BASE = "Audio264695/";
    private final static String PLAYLIST_SUB_DIR = "playlist_746507_245788_264695";

    private static boolean enabled = true;
    /**
     * Shared resolver used by isParentReachable.
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    /**
     * The cache service, its bound flag and pendingCacheTask are set and cleared only by
     * cacheConnection's callbacks; download and delete actions fall back to start intents while
     * cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheServiceHolder pendingCacheTask;
    /**
     * Cache file the cache service loads as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio264695_cache.dat";

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set to null in onStop, so a start/stop pair never registers twice.
     */
    private Audio264695.PlaylistManagerReceiver playlistReceiver;
    private Audio264695.CacheUpdateTask cacheTask;
    private Audio264695.SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means no pending request. pendingRequestCode is 1, 2 or 3 for ringtone, notification or
     * alarm, and is also the permission request code; pendingRingtoneType holds the chosen track's
     * list index, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new mode message replaces the text of the one on screen instead
     * of queuing another.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors replaces them with colors derived from the toolbar theme;
     * the active tint colors controls and enabled modes, the inactive tint colors disabled modes.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while the connection is still pending and onStop
     * unbinds even if it never connected.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver serviceReceiver;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the toolbar share action; when false the entry is
     * not added and its handler does nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Root view of the track-details dialog, inflated in onCreateDialog case 2 and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Toggled on every blink tick: when true the next tick shows the current-time view, when false
     * it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread's looper; used to run dialog and toast work from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the audio service binding. On connect it syncs the controls, then reconciles
     * playlists: a service with no list is given this one, a service holding a matching list lends
     * its copy to this screen, and a service playing some other list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, whose serviceRef reference holds the service
            // instance.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // Make sure play and pause buttons are in the correct state
            updateSeekBar();
            progressHook();
            // A paused service means the time display should blink as soon as the screen appears.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service was started by another screen and is empty, so it takes
                // this playlist with autoplay off; playback does not begin until a track is
                // chosen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist) == true) {
                    // Same list is already in the service, use its copy
                    playlist = servicePlaylist;
                    // Taking the service's instance means current index and playback state shown
                    // in the list are the ones the service actually uses; the adapter is pointed
                    // at the same object so its rows reflect it.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    cacheHook();
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                cacheHook();
                // Autoplay on first start plays track 0 when the service is stopped, or when it is
                // paused on a different list; a paused matching list is left paused so the user
                // keeps their place.
                if (refreshOnStart == true) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrackAt(0);
                    }
                    refreshOnStart = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding; on connect the cache file is loaded at once so lookups
     * find earlier downloads.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;

            cacheService.loadCache(CACHE_FILENAME);
            cacheHook();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A lost connection also drops any queued cache work, since it referred to the
            // departed service.
            pendingCacheTask = null;
            cacheHook();
        }
    };

    /**
     * The blinker runs this on the main thread until stopped, making the current time flash while
     * playback is paused.
     */
    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run()
        {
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
     * Polls the service once a second while it plays. Each run reschedules itself only if
     * isPlaying is still true, so the loop ends by itself on pause or stop and restarts through
     * updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosn = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows "0:00"
                    // instead of a formatted time.
                    if (seekPosn != -1) {
                        seekBar.setProgress(seekPosn);
                        setCurrentTimeText(TimeFormatter.format(seekPosn));
                    }
                    else {
                        seekBar.setProgress(seekPosn);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressHook();
                }
            }
        }
    };

    /**
     * Row taps from the adapter; a negative index is ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex)
    {
        if (trackIndex >= 0) {
            // Play current track
            playTrackAt(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for the row at groupId. Each entry's group id names the action (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track index,
     * which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int groupId)
    {
        // Create context menu
        if (playlist != null) {
            // An index outside the playlist produces an empty menu.
            if (playlist.isValidIndex(groupId) == true) {
                AudioItem track = playlist.getItem(groupId);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices that report phone hardware;
                // notification and alarm have no such check.
                if (ringtoneMenuEnabled == true && hasPhoneHardware() == true) {
                    menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled == true) {
                    menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled == true) {
                    menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled == true) {
                    menu.add(4, groupId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds share text for a track. A titled track gets its title, then album, artist and year in
     * parentheses, then its URI if downloadable; an untitled track uses its URI alone. Example:
     * title "Intro", album "Live", artist "Band", no year gives "Intro (Live, Band)". The result
     * is always wrapped by the listening_to format string.
     */
    private String describeTrack(AudioItem track)
    {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three parts is non-empty,
                // and parts are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Downloadable tracks append their URI after a space so the recipient can open it.
                if (track.isDownloadable() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                result = title;
            }
            else {
                // With no title the URI stands alone; with neither, the formatted string is built
                // from an empty argument.
                String playUrl = track.uri;
                if (playUrl != null && playUrl.length() > 0) {
                    result = track.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Second stage of setting a sound: requestCode 1, 2 or 3 picks ringtone, notification or
     * alarm, and ringtoneType carries the track's list index. With storage permission already
     * granted the sound is set at once; otherwise the request goes out and the result arrives in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermissionThenSet(int requestCode, int ringtoneType)
    {
        // Stored first because the permission result and the dialog callbacks arrive later and
        // need both values.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // See if we have permission to write external storage
        int writePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale dialog is shown only when the system says an explanation is due; otherwise
        // the permission is requested straight away with requestCode as the request code.
        if (writePermissionStatus != PackageManager.PERMISSION_GRANTED) {
            // No
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK requests permission with the stored code; the negative button
                                // and any other choice abandon the attempt by clearing both
                                // pending values.
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio264695.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to the RingtoneManager type; setAsSound receives the list
                // index first and the type second.
                case 1: {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The immediate path clears the pending values itself, since no permission callback
            // will follow.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Handles both the track menu and the download and playback entries. The group id selects the
     * action and the item id is the track's list index; -1 or an unknown group goes to the base
     * activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        int groupId = item.getGroupId();
        int listIndex = item.getItemId();
        Intent intent;
        if (listIndex == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            switch (groupId) {
                case 1: {
                    // Set as ringtone
                    if (ringtoneMenuEnabled == true) {
                        // Setting a sound needs the write-settings permission first; without it
                        // the user is sent to the system screen, and onActivityResult resumes with
                        // the storage check.
                        if (canWriteSettings() == true) {
                            checkStoragePermissionThenSet(1, listIndex);
                        }
                        else {
                            checkWriteSettingsThenSet(1, listIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set as notification sound
                    if (notificationMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            checkStoragePermissionThenSet(2, listIndex);
                        }
                        else {
                            checkWriteSettingsThenSet(2, listIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set as alarm sound
                    if (alarmMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            checkStoragePermissionThenSet(3, listIndex);
                        }
                        else {
                            checkWriteSettingsThenSet(3, listIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareMenuEnabled == true) {
                        String shareTitle;
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareTrack = playlist.getItem(listIndex);
                            if (shareTrack != null) {
                                shareTitle = describeTrack(shareTrack);
                                // An empty description falls back to a line naming the app, so the
                                // share never sends empty text.
                                if (shareTitle.length() == 0) {
                                    shareTitle = getString(R.string.listening_to, AppInfoHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            }
                            else {
                                // Track is missing
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // Playlist is not loaded
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The intent is built only when a track was found; the error paths show a
                        // toast and start nothing.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Show song info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            // Stores the track and opens progress dialog 3; onPrepareDialog for
                            // that id starts the metadata fetch for gettingTrackItem.
                            gettingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download & play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            // Live streams and tracks that cannot be downloaded are skipped
                            // without feedback.
                            if (selectedItem.isDownloadable() == false || selectedItem.trackType.isLiveStream() == true) {
                                break;
                            }
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the URI and the
                            // autoplay flag.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() == false || selectedItem.trackType.isLiveStream() == true) {
                                break;
                            }
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Both group ids play the selected track the same way a row tap does.
                case 14:
                case 15: {
                    // Play
                    playTrackAt(listIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the service only when it plays this list
                        // and the selected row is its current track, so a menu on another row
                        // cannot stop unrelated playback.
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                        if (isCurrentTrack == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                        if (isCurrentTrack == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset track position
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                        boolean updateTrack = false;
                        if (isCurrentTrack == true) {
                            // Reset position on player
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // For the current track the player seeks to 0; the cached progress is
                            // reset too, when the cache service is bound.
                            audioService.seekTo(0);
                            updateTrack = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                        }
                        else {
                            // Track is not currently loaded
                            if (cacheService != null) {
                                // For any other track only the cached progress can be reset, so
                                // the row refreshes only if the cache service is bound.
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                                updateTrack = true;
                            }
                        }
                        if (updateTrack == true) {
                            // Update display
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Deletion uses the bound cache service when available, otherwise
                                // a DELETE intent with the track URI.
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Inflates the player controls, wires the buttons, restores dialog and status state, then
     * picks where the playlist comes from: a manager load or expansion when the list is
     * expandable, or a list built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean continueLoadingTrackInfo = false;

        setToolbarTitle(R.string.Audio264695_activity_title);

        // The controls are inflated into the stub; if inflation returns no view the stub is hidden
        // so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) still
            // finds the controls for the toolbar color.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached, then each found button routes
        // clicks to onClick.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; the later calls on it have no null check.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks the color as not yet resolved, so this runs only on the first create of this
        // instance.
        if (accentColor == -1) {
            accentColor = AppInfoHelper.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                continueLoadingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A null bundle means a fresh launch, which allows autoplay of track 0 once the service
        // and playlist are both ready.
        refreshOnStart = savedInstanceState == null;
        // Only one manager operation at a time: if the manager is idle this screen starts one,
        // otherwise it waits for the running operation's broadcast.
        if (Audio264695_PlaylistManager.isLoading(this) == false) {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264695_track_types, R.array.Audio264695_track_files);
            if (playlistExpandable) {
                // This one can be expanded
                needRefreshAction = true;

                // A pending or open details dialog refers to a track by index, so a max age of 0
                // forces the saved list to be reused and keeps indices stable; otherwise 24 * 60 *
                // 60 * 1000 = 86,400,000 ms lets the manager refresh a list older than one day.
                if (showingTrackInfo || continueLoadingTrackInfo) {
                    // Force service to use saved playlist.
                    loadPlaylist(0);
                }
                else {
                    // Service will check internal age to see if it needs refreshing.
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
            else {
                // If playlist is not expandable, create the playlist right now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The direct path builds the list synchronously with the stored shuffle and repeat
                // modes and shows it at once; no manager broadcast is involved.
                expander.key = URL_BASE + PLAYLIST_SUB_DIR;
                expander = expander.withResources(this, R.array.Audio264695_track_files,
                        R.array.Audio264695_track_titles, R.array.Audio264695_track_descriptions,
                        R.array.Audio264695_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Service is already loading, expanding, or saving
            if (savedInstanceState == null) {
                // While the manager is busy, flags come from the bundle on recreation and are
                // recomputed only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264695_track_types, R.array.Audio264695_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion started before this instance existed still needs the spinning refresh
            // item.
            if (Audio264695_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Make hardware volume controls modify music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // later calls it again with a specific color.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is requested once per start; the flag covers the gap before onServiceConnected
        // sets serviceBound.
        if (!serviceBound && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver
        if (serviceReceiver == null) {
            // These five service broadcasts are the ones AudioServiceReceiver distinguishes; the
            // DEFAULT category is added to match broadcasts that carry it.
            IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        // Register receiver to notify when audio tracks have been set as ringtones
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio264695.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register receiver for playlist management
        if (playlistReceiver == null) {
            // The manager's load, not-loaded, saved, expanded and error broadcasts all go to
            // PlaylistManagerReceiver.
            IntentFilter filter =
                    new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio264695.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update display
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio264695_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so stopping during a save does not
            // queue a second one.
            savePlaylist();
        }
        // Cancel any in-progress cache update task
        if (cacheTask != null) {
            // Cancellation interrupts the background loop, and onPostExecute then leaves the list
            // untouched.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Release service
        if (serviceBound == true || bindRequested == true) {
            // Unbinds when either flag is set, since a requested binding must be released even if
            // it never connected.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Release receiver
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        // Release receiver for ringtone-setting service
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Release receiver for PlaylistManager service
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on the next use; clearing trackTitleView also makes
        // updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // Written even when null; a null restores as null and isNewStatus then treats every URL as
        // new.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the details dialog is
        // showing; otherwise the last stored offset is not saved.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Cleared on every pause; it is set again only when a configuration change retains state.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        Object custom = super.onRetainCustomNonConfigurationInstance();
        return custom;
    }

    @Override
    protected void onDestroy()
    {
        // Stopping the blinker ends its repeated posts so nothing keeps firing for a destroyed
        // screen.
        super.onDestroy();
        // The blinker posts to the main thread until it is stopped.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        // A cancelled fetch will not show dialog 2 for a screen that no longer exists.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are managed by the playlist manager, so fixed lists need nothing
        // on restart.
        if (playlistExpandable == true) {
            AdHelper.refresh();

            // An EXPANDED status means a list was expanded and not yet saved, so expansion runs
            // again; SAVED means a saved list exists, so it is reloaded if older than one day.
            PlaylistStatus status = Audio264695_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check if saved list is out of date
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when enabled, and removed from the
        // menu when not.
        if (shareActionShown == true) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept, and its animation started if it was requested before the menu
        // existed; without a refresh action the reference is dropped so the animation methods skip
        // it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base activity's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check marks are set from the stored modes each time the menu opens, so they follow
        // changes made with the toolbar indicators.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; every other shuffle mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode not listed falls back to checking "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle choices leave result false, so they are also passed to the base class at the
        // end; repeat choices count as handled only when a playlist exists.
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.shuffle_mode_on) {
            result = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            result = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
            result = false;
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            result = false;
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            result = false;
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (itemId == R.id.refresh) {
            // Refresh saves the list position first so the rebuilt list can scroll back to it,
            // then starts a manager expansion.
            result = true;

            // Save current list position before processing
            savePlaybackState();

            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.share) {
            // Share prefers the service's now-playing text, skipping it when it equals the
            // no_track text, and appends the URI of a downloadable current item; without a track
            // it describes the playlist's current item; with neither it names the app.
            result = true;
            String shareTitle = "";
            if (audioService != null && audioService.hasTrack() == true) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareTitle = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isDownloadable() == true) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareTitle = describeTrack(currentItem);
            }
            if (shareTitle.length() == 0) {
                shareTitle = getString(R.string.listening_to, AppInfoHelper.getAppName(Audio264695.this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            startActivity(intent);
        }
        else if (itemId == R.id.stop) {
            // Stop only sends the service's stop action; the state broadcast that follows updates
            // the controls.
            result = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        // Items not handled above are passed to the base activity.
        result = result ? true : super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the base activity with the audio layout, which must contain the recycler and
        // the music controls stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Prepare the Dialog. Dialog state is maintained by showingTrackInfo.
     *
     * @param id     The ID of the Dialog.
     * @param dialog The Dialog that is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Id 2 fills the details dialog from the trackInfo fields; id 3 starts fetching them.
        switch (id) {
            case 2: {
                // The fields are applied only while the details flag is set and the dialog view
                // exists.
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView headline = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (headline != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            headline.setText(trackInfoTitle);
                        } else {
                            headline.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream status and description each follow the same
                    // pattern: a non-empty value shows its heading, divider and text; a null or
                    // empty value hides all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Dialog 3 starts the metadata fetch for gettingTrackItem. Every path either starts a
            // task whose callback shows the info dialog, or posts removal of the dialog with an
            // error toast.
            case 3: {
                // Get song details dialog
                final AudioItem item = gettingTrackItem;
                // The item is copied into a final local so the callbacks below refer to this track
                // even after gettingTrackItem is cleared.
                if (item != null) {
                    if (item.trackType.isLiveStream() == true) {
                        // A stream whose URL equals the last bad response is not fetched again;
                        // its details open at once with empty metadata.
                        if (!isNewStatus(item.uri)) {
                            showTrackInfo(item, StreamMetadata.empty());
                        } else {
                            // Start task to load metadata
                            gettingTrackItem = item;
                            // On success the callback hands the metadata to showTrackInfo, which
                            // closes the progress dialog and opens the details.
                            MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                                @Override
                                public void onDownloaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String response, int code) {
                                    // A page that answered badly is not asked again; the
                                    // progress dialog gives way to the error toast.
                                    if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP_STATUS) {
                                        lastBadHtml = response;
                                    }
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    handler.post(new Audio264695ErrorRunnable(Audio264695.this));
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                    else {
                        // Non-stream tracks use a file task or an asset task, both reporting to
                        // the same Audio264695TrackInfoCallback.
                        gettingTrackItem = item;
                        TrackInfoCallback listener = new Audio264695TrackInfoCallback(Audio264695.this, item);
                        if (item.isAsset() == false) {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder uses the uri as is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            }
                            catch (IOException e) {
                                // A missing asset clears the fetch state and posts removal of the
                                // progress dialog with an error toast, since no task was started
                                // to do it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio264695.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                else {
                    // With no track stored, the dialog is removed by a posted runnable rather than
                    // directly, so it runs after the current prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio264695.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Display info about track at given index
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // its children later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the details.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // The progress dialog is indeterminate because the metadata tasks report no progress.
            case 3: {
                // Show a progress dialog while loading metadata
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a fresh dialog and onPrepareDialog runs again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and its playlist matches this screen's list; every
        // control that acts on the live player checks this.
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist) == true) {
                result = true;
            }
        }
        return result;
    }

    private void updateSeekBar()
    {
        // Looked up each time because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service plays this list; otherwise it is disabled
            // and left as it was.
            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack() == true) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit getPosition returns.
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the view is not yet cached,
                    // which is the case after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosn = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown, shown as 0 and "0:00".
                    if (seekPosn != -1) {
                        seekBar.setProgress(seekPosn);
                        setCurrentTimeText(TimeFormatter.format(seekPosn));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        // No duration available
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater; it keeps itself going only while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the player only while it plays this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser == true) {
                            // User is moving slider, seek to new position
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // The service is known to be non-null here, since this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service shows pause only when it plays this list: isPlaying true on another
        // list still shows play.
        boolean status = isPlaying && isPlayingCurrentPlaylist() ;

        if (playButton == null) {
            // Try to get the play button
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Update its visibility
            if (status == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // Try to get the pause button
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Update its visibility
            if (status == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at the list's current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go through the service;
                // otherwise only the list's selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist() == true) {
                    // Service is playing items from this list
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist() == true) {
                    // Service is playing items from this list
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator flips between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles the repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    private void setAsSound(int listIndex, int ringtoneType)
    {
        // "mounted" is the storage state that permits writing; any other state shows a toast
        // naming the sound type and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // External storage is ready to write
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves the item null, which reports the selected-item error.
                if (playlist.isValidIndex(listIndex) == true) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, and ringtones need phone hardware; both
                    // cases end with a toast naming the reason.
                    if (item.trackType.isLiveStream() == true) {
                        // Live streams cannot be set as sounds
                        Toast.makeText(Audio264695.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No ringtones on WiFi-only device
                        Toast.makeText(Audio264695.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Tell service to set track as a sound
                        Intent intent = new Intent(Audio264695.this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder it lives under
                        // and the RingtoneManager type; its result broadcasts go to
                        // SetRingtoneReceiver.
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio264695.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // We can't get a playlist
                Toast.makeText(Audio264695.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage is not ready to write
            Toast.makeText(Audio264695.this,
                    getString(R.string.unable_to_set_no_external_storage,  getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventKey()
    {
        // Always returns "audio_event".
        return EVENT_KEY_PREFIX.toLowerCase() + "_event";
    }

    private void savePlaylist()
    {
        // The list to save is passed through the manager's static current-playlist slot, set just
        // before the SAVE intent, since the intent carries only the file name.
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.SAVE", null, this,
                Audio264695_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio264695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.LOAD", null, this,
                Audio264695_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // maxAge is in milliseconds: 0 insists on the saved list, while a positive age lets the
        // manager decide whether it is stale; the manager replies with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264695_PlaylistManager.class);
        // Seeds the manager with an empty list carrying this screen's key, source, modes and class
        // name; the resource ids in the intent give it the tracks to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = URL_BASE + PLAYLIST_SUB_DIR;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio264695_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264695_track_files);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264695_track_titles);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264695_track_descriptions);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264695_track_types);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // Expansion also saves the result to SAVED_PLAYLIST_FILENAME, so the next load finds it.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint and keeps whatever drawable the button already has;
            // the other modes reset the icon and use the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon with the active tint; OFF and unknown modes use
            // the plain icon with the inactive tint.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                // setColorFilter replaces any earlier filter, so the activeTint call decides the
                // final tint for ALL_TRACKS.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are redrawn from the stored modes, not from the playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264695_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent activity classes come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Return array of parent activities
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private void setTrackTitle(String text)
    {
        // Stored before the view lookup so the text survives in statusText even when the controls
        // are not inflated.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetProgress()
    {
        // Resets the bar and time text to the start of a track; used when playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        // Starts the blinker, which toggles the current-time view until stopBlinking.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlinking()
    {
        // The view is forced visible after stopping, since the last tick may have left it hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrackAt(int trackIndex)
    {
        // The selection moves even if playback cannot start, so the list still highlights the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is read from the adapter; with no adapter, or no service, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            // Tell service to load items from this list
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", trackIndex);
            // Start playback
            startService(intent);

            // Clearing the cached title view makes updateSeekBar reload the title for the new
            // track.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and the connection callback
            // updates the controls; otherwise they are updated now.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is pushed to the service, the local list, the indicator and preferences, so
        // later reads of getRepeatMode agree with it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapsing the action view ends the spinner; the flag is cleared so a menu rebuilt later
        // does not start it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Set flag that we do not need to start the animation
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Need to start the animation later, once the menu item is available
            startProgressWhenReady = true;
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Preferences win; a missing key gives OFF. valueOf throws IllegalArgumentException if
            // the stored name is not a RepeatMode.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks run only if the preferences object itself is null: the playlist's mode,
        // then the service's, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                // Shouldn't be able to get here
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Setting SHUFFLE reshuffles the local list each time it is chosen; SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled too only when isEqualTo says it differs from the
            // local list, so the same list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle service playlist if service is playing something else, too
                boolean shuffle = playlist != null ? !servicePlaylist.isEqualTo(playlist) : true;
                if (shuffle == true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE_KEY, where getShuffleMode reads it.
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        // Same lookup order as getRepeatMode: preferences with a SEQUENTIAL default, then the
        // playlist, then the service.
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                // Shouldn't be able to get here
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaybackState()
    {
        // Nothing is saved until the layout manager exists.
        int index = 0;
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        // Playback state and current index are saved only when a playlist exists;
                        // the list index is saved regardless.
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clearing these first marks the fetch finished, so a cancel of the progress dialog no
        // longer finds a task.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the main thread because the metadata callbacks may
            // arrive off it.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Metadata is compared by reference with StreamMetadata.empty(); only real
                    // metadata fills the stream text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is appended to the track title after a blank
                        // line; otherwise the track title stands alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream text is five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those rows are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog case 2 fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    private boolean isNewStatus(String url)
    {
        // A null URL is never new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private void checkWriteSettingsThenSet(int requestCode, int listIndex)
    {
        // As with the storage step, listIndex is stored in pendingRingtoneType so the choice
        // survives the trip to system settings.
        pendingRequestCode = requestCode;
        pendingRingtoneType = listIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write-settings screen for this package; request
                            // code 50 identifies the return in onActivityResult.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50 belongs to the write-settings detour; other results go straight to
        // the base class.
        if (requestCode == 50) {
            // If the user granted the permission, the stored choice continues to the storage
            // check; if either pending value was cleared, nothing more happens.
            if (canWriteSettings() == true) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                // Without the permission the attempt is abandoned.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the ones used for the storage request; each sets the
        // matching sound for the stored list index when granted. An empty result array, as on an
        // interrupted request, sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission was granted
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending values are cleared on every result, granted or not, so a later request
        // starts fresh.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean canWriteSettings()
    {
        // Permission check
        boolean writeSettings = false;
        // Before Android M the permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(Audio264695.this) == true;
        }
        else {
            writeSettings = true;
        }
        return writeSettings;
    }

    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE counts as a
        // device without calls.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyThemeColors(int toolbarThemeColor)
    {
        // -1 takes the active tint from the toolbar theme's text color, leaving the previous tint
        // if the theme attribute is missing; any other value is used as the tint directly.
        if (toolbarThemeColor == -1) {
            // No specific color
            int colors = ThemeUtils.getThemeResId(Audio264695.this, R.attr.toolbar_theme);
            if (colors != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio264695.this, colors));
            }
        }
        else {
            activeTint = toolbarThemeColor;
        }
        // The inactive tint starts as the active one and is dimmed from the toolbar theme when
        // available.
        inactiveTint = activeTint;
        int colors = ThemeUtils.getThemeResId(Audio264695.this, R.attr.toolbar_theme);
        if (colors != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio264695.this, colors), activeTint);
        }
        // Buttons and time text take the active tint; the two mode indicators take the inactive
        // tint here, and updateModeIndicators recolors them later from the stored modes.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        timeTextView = (TextView)findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(activeTint);
        }
    }

    private void showToast(String message)
    {
        // Empty messages are ignored; otherwise the single toast is reused and its text replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio264695.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);
        // The same listener handles OK and Cancel and tells them apart by the button id; the
        // cancel listener covers back-press and outside taps.
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarThemeColor)
    {
        // -1 means no swatch, which leaves the controls background alone; the tints are reapplied
        // either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarThemeColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared resolver whether a parent is reachable for the "material" key.
        boolean result = helper.isReachable(this, "material");
        return result;
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded list to the service without losing its place. If the service
        // holds some other list that does not match the new one, the method returns and the
        // service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Only when the service's list differs from the screen's current one does the
                // current track need carrying over; isEqualTo decides that.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is its current item.
                    // Example: the index is 2 but the current item moved to 5 in the new list; it
                    // is found by item, then by URI, and 5 becomes current.
                    if (serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // A track not found leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own selection.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state so rows show whether the track
                // plays or is paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView()
    {
        // Add to display
        if (recycler != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later lists are swapped into the same adapter.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(Audio264695.this,
                        Audio264695.this, Audio264695.this,
                        playlist, R.layout.audio_list_row_audio264695));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore playlist position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by savePlaybackState, or 0 when none was saved.
                int savedIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            // Same autoplay rule as onServiceConnected: play track 0 if the service is stopped, or
            // paused on another list, then clear the flag.
            if (refreshOnStart == true && playlist != null && audioService != null) {
                // Play the first track
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                refreshOnStart = false;
            }
        }
    }

    // No-op hooks; their results are not used.
    private static boolean stateHook()
    {
        return true;
    }

    private static boolean progressHook()
    {
        return false;
    }

    private static boolean titleHook()
    {
        return true;
    }

    private static boolean cacheHook()
    {
        return false;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the screen's
     * list and is synced to the service, a missing saved list triggers an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The broadcast carries no list; the loaded list is read from the manager's static
            // current-playlist slot.
            if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check to see if audio service is playing this list
                boolean listPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Checked before the swap: the service counts as playing this list when it has
                    // none, or its list matches the old one. listPlaying can be true only when
                    // audioService was non-null at this check.
                    listPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                // Save repeat and shuffle modes
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                // Modes are read from preferences before the swap, because the loaded list carries
                // whatever modes it was saved with.
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio264695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Switch to loaded playlist
                    playlist = loadedPlaylist;
                    // Restore repeat and shuffle modes
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    // Syncs first so the service's current track is carried into the new list,
                    // then redraws the rows and indicators.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Save playlist to offline cache
                    savePlaylist();
                    // When the service was on this list, or had none, it is given the new object
                    // so both share one instance.
                    if (listPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Make sure controls are correctly configured for current playlist
                    stateHook();
                    updateSeekBar();
                    progressHook();
                    if (audioService != null && isPlayingCurrentPlaylist() == true
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    cacheHook();
                }
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there is no saved playlist, create one
                expandPlaylist();
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load but does not save again, since the
                // expand request already asked the manager to save.
                boolean listPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    listPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                // The refresh spinner stops after this branch even when no list came back.
                Playlist expandedPlaylist = Audio264695_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (listPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    cacheHook();
                }
                // Replace refresh action with a refresh icon
                stopRefreshAnimation();
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264695.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name becomes a PlaylistStatus with valueOf; only ERROR_EXPANDING
                // needs handling, to stop the spinner.
                String statusName =
                        intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            cacheHook();
        }
    }

    /**
     * Turns the audio service's broadcasts into control updates. Broadcasts are ignored unless the
     * service plays this list, so another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only interested in events from the playlist currently loaded into the service.

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
                    // Update UI based on new playback state
                    String stateName = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
                    intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum name in the STATE extra and is converted with
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // On stop the position resets and play shows; the title is blanked unless
                        // it already shows the no_track text.
                        case Stopped:
                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows pause immediately, so the button does not flicker back
                        // while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            stateHook();
                            // updateSeekBar sets the duration and restarts the once-a-second
                            // updater now that playback is running.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Pause keeps the position and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Update the state indicators in the list, too
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    // Rows show per-track state, so any state change redraws the whole list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update progress indicator
                    if (seekBar != null) {
                        // Position broadcasts set the bar directly, defaulting to 0 when the extra
                        // is missing.
                        int position = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressHook();
                    }
                }
                else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update title
                    titleHook();
                    // An empty title becomes no_track. Example: while stopped with "Song" shown, a
                    // "Song" broadcast blanks the title instead of showing it again.
                    String title = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }

                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                }
                else if ("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a broadcast without a message leaves the
                    // title unchanged.
                    String error = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cached-download state with the playlist off the main thread: marks entries whose
     * files are gone as unavailable, starts queued downloads when auto-download is on, and sets
     * the playing, streaming, paused or stopped state of each row. The activity field must be set
     * before execute. Returns whether any row changed.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio264695 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Every change to the cache sets this flag, so onPostExecute redraws the list only
            // when something changed.
            boolean updateListView = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is not ready, filePresent is false for every entry, so every
                // available entry is marked unavailable.
                boolean deleteMediaFiles = CachePolicy.isStorageReady();
                boolean downloadQueuedTracks = CachePolicy.isAutoDownloadEnabled();
                // If audio service is using this list, update status of track currently in play.
                if (activity.audioService != null) {
                    // Check to see if audio service is playing this list
                    boolean listPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Get current track
                    AudioItem playingTrack = listPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Process each track in list
                    int tracks = activity.playlist.size();
                    // The loop also checks isCancelled so onStop can end it early.
                    for (int track = 0; track < tracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            // When the service plays another list, AudioItem.empty() is compared
                            // against instead of a real current item.
                            boolean playingItem = item.isSameTrack(playingTrack);
                            if (activity.cacheService.contains(url) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available == true) {
                                    // Check that audio file still exists, in case it was deleted externally
                                    boolean filePresent = deleteMediaFiles && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                                    // A cache entry marked available whose file is missing is
                                    // flipped to unavailable, so the row stops offering offline
                                    // playback.
                                    if (filePresent == false) {
                                        // Media file was deleted, clear cache information
                                        activity.cacheService.setAvailable(url, false);
                                        updateListView = true;
                                    }
                                }
                                // If track is in queue and auto-execute option is checked,
                                // start the actual download
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued track is downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean isStream = item.isDownloadable() && !item.trackType.isLiveStream();
                                    if (isStream) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // Make sure other unused tracks are not marked as in play
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Rows left in PLAYING or STREAMING from earlier playback
                                    // return to STOPPED unless they are the service's current
                                    // track on this list.
                                    if (!listPlaying || !playingItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateListView = true;
                                    }
                                }
                            }
                            // If the track is also the one currently in play, set its state
                            if (listPlaying && playingItem) {
                                // The current track gets STREAMING or PLAYING from the service's
                                // streaming flag, or PAUSED; a stopped service leaves its state
                                // unchanged.
                                if (activity.audioService.isPlaying() == true) {
                                    boolean isStream = false;
                                    isStream = activity.audioService.isStreaming();
                                    if (isStream == true) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updateListView = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updateListView = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateListView = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Process each track in list
                    int tracks = activity.playlist.size();
                    // Without a service only missing files are checked; playing states are left
                    // alone.
                    for (int track = 0; track < tracks && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available == true) {
                                    // Check that audio file still exists, in case it was deleted externally
                                    boolean filePresent = deleteMediaFiles && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
                                    if (filePresent == false) {
                                        // Media file was deleted, clear cache information
                                        activity.cacheService.setAvailable(url, false);
                                        updateListView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returned boxed because this untyped AsyncTask passes results as Object.
            return Boolean.valueOf(updateListView);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateDisplay = (Boolean)result;
            // The adapter is redrawn only when the task finished uncancelled and something
            // changed.
            if (isCancelled() == false && updateDisplay == true) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
