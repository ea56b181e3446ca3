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

import com.ralneto.laguqosidahmodernoffline.AudioService.PlaybackState;
import com.ralneto.laguqosidahmodernoffline.Playlist.PlaylistSource;
import com.ralneto.laguqosidahmodernoffline.Playlist.RepeatMode;
import com.ralneto.laguqosidahmodernoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as both adapter callbacks, so the
 * PlaylistAdapter built in refreshPlaylistAdapter sends row taps and row context menus back into
 * this activity.
 */
public class Audio264689 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.OnTrackContextListener
{
    /**
     * Key in the activity's private preferences for the first fully visible row, written by
     * savePlaybackPosition and read by refreshPlaylistAdapter to scroll the list back to where it
     * was.
     */
    private final static String PLAYING_KEY = "listIndex";

    protected RecyclerView recyclerView;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
     * side only would silently drop that value on recreation.
     */
    private final static String STATUS_TEXT = "StatusText";
    private final static String SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Saved so a recreated activity keeps knowing whether its playlist comes from the playlist
     * manager while the manager is still busy and isExpandable is not rerun.
     */
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentResolver sharedHelper = new AndromoActivity.ParentResolver();

    /**
     * Bundle keys for the track info dialog, so its text, scroll offset and any lookup in progress
     * survive recreation.
     */
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Name of the shared preferences file holding the shuffle and repeat mode names; the getters
     * and setters for both modes all read and write this one file.
     */
    private final static String MODE_PREFERENCES = "com.ralneto.laguqosidahmodernoffline.AudioActivity";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * File the playlist manager loads from, saves to and writes after expanding; the same name is
     * passed on every LOAD, SAVE and EXPAND intent.
     */
    private final static String PLAYLIST_FILENAME = "Audio264689_playlist.json";
    /**
     * Key put on every playlist this activity builds, whether from resources or as the seed for an
     * expansion.
     */
    private final static String PLAYLIST_KEY = "Audio264689/playlist_746507_245788_264689";
    /**
     * Maximum playlist age in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day. Passed as
     * MAX_AGE_MILLISECS on normal loads; onCreate passes 0 instead while a track info dialog is
     * showing or being restored.
     */
    private final static long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000L;

    /**
     * These three values serve as context menu group ids, as permission request codes and as the
     * pendingRequestCode, so onContextItemSelected, requestStoragePermissionAndSet and
     * onRequestPermissionsResult all switch on the same numbers.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognizes the return by
     * it.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; they live
     * in a different namespace from the request codes above, so the shared value 2 does not clash.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private final static int MENU_SHARE = 4;
    /**
     * Group ids read back through item.getGroupId() in onContextItemSelected; they share that
     * switch with REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and REQUEST_ALARM_SOUND, so none
     * may reuse the values 1 to 3.
     */
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_CACHE_DOWNLOAD = 12;
    private final static int MENU_CACHE_CANCEL = 13;
    private final static int MENU_PLAY = 14;
    private final static int MENU_PLAY_START = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESET = 18;
    private final static int MENU_CACHE_CLEAR = 19;

    private static boolean firstLaunch = true;

    /**
     * Last text given to setTrackTitleText; it is saved and restored across recreation and
     * compared with the no_track string to decide whether a stopped or now-playing update may
     * blank the title.
     */
    private String statusText;
    /**
     * True from the bindService call until onStop unbinds; together with serviceBound it stops
     * onStart from binding a second time while a connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set once onServiceConnected has run; playTrackAt checks it to decide between binding and
     * simply refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * then expands the action view once the item is created.
     */
    private boolean startProgressWhenActionReady;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Local playlist shown by the adapter; onServiceConnected may replace it with the service's
     * own instance when both have the same contents, after which the two share one object.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Layout inflated in onCreateDialog for the track info dialog and filled field by field in
     * onPrepareDialog; onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be shown; set just before showDialog and
     * cleared by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured on save and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * treats the dialog as being restored, and the progress dialog's prepare step finds the item
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by each lookup callback.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True only on a fresh create. Whichever of onServiceConnected or refreshPlaylistAdapter first
     * finds both the playlist and the service present may start track 0, then clears it so that
     * happens at most once.
     */
    private boolean pendingInitialSync;
    private boolean retainingInstance;
    private boolean shareMenuVisible = true;
    private Toast toastMessage = null;
    private boolean blinkOn = false;
    /**
     * Sound request waiting on a permission step and the playlist row it applies to; despite its
     * name pendingRequestType holds the row index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * String resource id of the app name, filled once in onCreate and used as the share text
     * fallback.
     */
    int defaultStreamName = -1;

    /**
     * Starting values only; applyToolbarColors at the end of onCreate replaces both before any
     * control is tinted, and again whenever a toolbar palette colour arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * Connection for AudioService. On connect it stores the instance, reconciles the service's
     * playlist with the local one and updates the controls; on disconnect it only clears
     * serviceBound and leaves the audioService reference in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder carries a reference to the service instance; audioService must be
            // assigned before updateSeekBar, which relies on isPlaylistActive.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the screen connects gets the elapsed time
            // blinking straight away, as the Paused broadcast would have done.
            if ( audioService.getPlaybackState() == PlaybackState.Paused )
            {
                if ( blinkTimer != null )
                {
                    blinkTimer.start();
                }
            }

            // Three outcomes: a service with no tracks receives ours; a service with matching
            // contents lends us its instance, so index and playback state are shared; a service
            // playing something else keeps it, and isPlaylistActive then stays false, leaving the
            // controls disabled.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ( servicePlaylist == null ||
                     servicePlaylist.size() == 0 )
                {
                    // Service has no playlist (yet?), so send ours
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex and turning off auto-play hands the playlist over
                    // without starting playback; every hand-off in this class follows the same
                    // pattern.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                else if ( playlist.matches(servicePlaylist) )
                {
                    // Playlists have same contents, so use service's playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter was built around the old local object, so it must be pointed at
                    // the adopted service playlist or rows would show stale current-track state.
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // First connection after a fresh create: playback starts at track 0 when the
                // service is stopped, or when it is paused on a different playlist. For example, a
                // service paused on this same playlist stays paused, while one paused on another
                // screen's playlist switches to ours.
                if ( pendingInitialSync )
                {
                    if ( audioService.isStopped() ||
                         (audioService.isPaused() && (playlist.matches(servicePlaylist) == false)) )
                    {
                        playTrackAt(0);
                    }
                    pendingInitialSync = false;
                }
            }

            // Indicators are redrawn from the stored preferences, not from the service, so they
            // show the user's last choice even when the service kept its own playlist.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service state: cacheServiceBound tracks the connection and pendingCacheRef is dropped
     * when it goes away.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheServiceHolder pendingCacheRef;
    /**
     * Connection for AudioCacheService; on connect it stores the instance and asks it for the
     * cache kept in the named data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Keep an eye on what's cached locally
            audioCacheService.requestCache("Audio264689_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheRef = null;
        }
    };

    // Keep track of whatever's in the playlist
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles the cache service's per-track status with the playlist and
     * the player. doInBackground returns Boolean true when it changed any status, which makes
     * onPostExecute redraw the list. The activity field must be assigned before execute, because
     * it is dereferenced without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio264689 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean result = false;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                // Read once per run: checkFiles decides whether available entries can be checked
                // on disk, and fetchAll decides whether queued tracks start downloading.
                boolean checkFiles = CachePolicy.isStorageReady();
                boolean fetchAll = CachePolicy.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // When the service holds different contents, currentItem becomes
                    // AudioItem.empty(), so no playlist row matches it and nothing is marked as
                    // playing.
                    boolean serviceCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceCurrent ? activity.audioService.getCurrentItem()
                                                           : AudioItem.empty();

                    int sz = activity.playlist.size();
                    for ( int i = 0; i < sz; i++ )
                    {
                        // Checked on every row so cancel(true) from onStop ends the pass between
                        // items instead of after the whole list.
                        if ( isCancelled() ) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean currentItemMatch = item.isSameTrack(currentItem);

                            if ( activity.audioCacheService.contains(uri) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked available stays so only when storage is ready,
                                // the uri is non-empty and the cached file exists. With checkFiles
                                // false, verified is false, so every available entry in the
                                // playlist is marked unavailable.
                                if ( cacheItem.available )
                                {
                                    // Verify text against file cache
                                    boolean verified = checkFiles &&
                                                       activity.audioCacheService != null &&
                                                       uri != null &&
                                                       uri.length() > 0 &&
                                                       new File(activity.audioCacheService.getFilePath(uri)).exists();
                                    if ( verified == false )
                                    {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Fetch everything?
                                if ( fetchAll &&
                                     state == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() &&
                                         !item.trackType.isLiveStream() )
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }

                                // Correct for obviously missed transitions
                                else if ( (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING ) &&
                                          (!serviceCurrent || !currentItemMatch) )
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped current row is left as it is by
                            // this block.
                            if ( serviceCurrent && currentItemMatch )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                                                             CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                                                             CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }

                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus(uri,
                                                                         CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }

                else // without audioService
                {
                    int sz = activity.playlist.size();
                    for ( int i = 0; i < sz; i++ )
                    {
                        if ( isCancelled() ) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;

                            if ( activity.audioCacheService.contains(uri) &&
                                 activity.audioCacheService.getItem(uri).available )
                            {
                                // Verify text against file cache
                                boolean verified = checkFiles &&
                                                   activity.audioCacheService != null &&
                                                   uri != null &&
                                                   uri.length() > 0 &&
                                                   new File(activity.audioCacheService.getFilePath(uri)).exists();
                                if ( verified == false )
                                {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            Boolean result = (Boolean)arg;
            // A cancelled task, a pass that changed nothing or a missing list leaves the rows
            // alone; otherwise the whole adapter is notified, since any row may have changed.
            if ( isCancelled() == false && result.booleanValue() && activity.recyclerView != null )
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    
    /**
     * Toggles the elapsed-time view on each tick while paused. It is started on connect, on Paused
     * and after a playlist load, and stopped on Preparing, Playing, Stopped and in onDestroy;
     * every stop is followed by forcing the view visible so it never stays hidden.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkOn )
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                // Alternates the state, so from blinkOn false the view is hidden this tick and
                // shown on the next.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created when the activity is constructed on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Gates for the sound and share entries; the same flag is checked both when the context menu
     * is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    
    /**
     * Address of the last stream whose metadata fetch failed with a bad page or HTTP status;
     * isNewBadHtml compares against it so that stream is not fetched again, and it is kept across
     * recreation.
     */
    volatile String lastBadHtml; // track problems getting info about tracks

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync it into the service and refresh the list; NOT_LOADED
     * starts an expansion; ERROR with ERROR_EXPANDING stops the refresh spinner. PLAYLIST_SAVED is
     * registered but matches no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ( "com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds contents matching the old local one, meaning it was following
                // this screen and should get the new list too.
                boolean serviceSyncWithOldPlaylist = audioService != null &&
                                                     (audioService.getPlaylist() == null ||
                                                      audioService.getPlaylist().matches(playlist));

                // Modes are read from preferences before adopting the new playlist, then copied
                // onto it, so a loaded playlist does not bring back modes saved with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Audio264689_PlaylistManager.getCurrentPlaylist();
                if ( updatedPlaylist != null )
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's current track across the replacement where it can, then
                    // hands the new list to the service.
                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only a loaded playlist is saved here; an expansion is started with
                    // SAVE_AFTER_EXPANDING, and the EXPANDED branch below does not save.
                    savePlaylist();

                    if ( serviceSyncWithOldPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the elapsed time resumes blinking
                    // as it would after a Paused broadcast.
                    if ( audioService != null &&
                         isPlaylistActive() && 
                         audioService.getPlaybackState() == PlaybackState.Paused )
                    {
                        if ( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            else if ( "com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // Expand and save the playlist
                startPlaylistExpand();
            }

            else if ( "com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same as the LOADED branch: decide before replacing the field whether the service
                // was following the old list.
                boolean serviceSyncWithOldPlaylist = audioService != null &&
                                                     (audioService.getPlaylist() == null ||
                                                      audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Audio264689_PlaylistManager.getCurrentPlaylist();
                if ( updatedPlaylist != null )
                {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( serviceSyncWithOldPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner never outlives the
                // expansion.
                hideRefreshAction();
            }

            else if ( "com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String statusName = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
                if ( statusName != null )
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus, so the manager must send only valid names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Got error trying to expand the playlist
                            hideRefreshAction();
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

    /**
     * Handles player broadcasts, all ignored unless the service holds a playlist matching ours, so
     * playback from another screen's playlist never changes these controls. TRACK_CHANGED is
     * registered but has no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ( isPlaylistActive() )
            {
                if ( "com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action) )
                {
                    String stateName = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
                    intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for an unknown name and for a null one, so a
                    // STATE_CHANGED broadcast must always carry the state extra.
                    PlaybackState state = PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // A new track is being prepared: show its text, show pause, stop blinking
                        // and reset the bar and elapsed time to zero.
                        case Preparing:
                        {
                            if ( audioService != null )
                            {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitleText(nowPlaying);
                            }
                            updatePlayPauseButtons(true);
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // onStop clears the seekBar field, so it may need looking up again before
                        // it can be reset.
                        case Stopped:
                        {
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            
                            setCurrentTimeText("0:00");
                            
                            updatePlayPauseButtons(false);
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if ( statusText != null &&
                                 statusText.equals(getString(R.string.no_track)) == false )
                            {
                                // If a playlist is loaded, clear the text
                                setTrackTitleText("");
                            }
                            break;
                        }

                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if ( blinkTimer != null )
                            {
                                blinkTimer.start();
                            }
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Every state change redraws all rows, since the adapter shows per-row playing
                    // state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ( "com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                    String nowPlaying = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. For example, while the service is
                    // stopped and the title shows something other than no_track, an incoming text
                    // is replaced with an empty string.
                    if ( nowPlaying == null || nowPlaying.length() == 0 )
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    
                    else if ( audioService != null && 
                              audioService.getPlaybackState() == PlaybackState.Stopped &&
                              statusText != null &&
                              statusText.equals(getString(R.string.no_track)) == false )
                    {
                        nowPlaying = ""; // don't overwrite track title
                    }
                    
                    setTrackTitleText(nowPlaying);
                }

                else if ( "com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action) )
                {
                    // The position extra is in the same units as the bar's maximum, which
                    // updateSeekBar sets from getDuration, and TimeFormatter turns it into the
                    // elapsed-time label.
                    if ( seekBar != null )
                    {
                        int position = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                else if ( "com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action) )
                {
                    String errorMessage = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
                    if ( errorMessage != null )
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ( "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action) == false )
            {
                "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Polls the service position once a second while playing and reposts itself through the seek
     * bar; the chain ends on the first tick that finds the service not playing, and updateSeekBar
     * starts a new one. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if ( position >= 0 )
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back. The ringtone entry also needs telephony, since
     * hasTelephony is false on phone-less devices.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                            int position)
    {
        if ( playlist != null && 
             playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null )
            {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneAllowed && hasTelephony() )
            {
                menu.add(REQUEST_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if ( notificationAllowed )
            {
                menu.add(REQUEST_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmAllowed )
            {
                menu.add(REQUEST_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareAllowed )
            {
                menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264689_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Return from the system write-settings screen. resultCode is not used; canWriteSettings is
     * asked again, and if the permission is now held, the remembered sound request moves on to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if ( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRequestCode != -1 &&
                     pendingRequestType != -1 )
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            }
            
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        
        // Called for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles the transport buttons and the two mode indicators. Play hands the playlist to the
     * service and plays its current index; pause and stop go straight to the service; previous and
     * next go to the service only when it is on our playlist.
     */
    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            final int id = view.getId();

            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    // Playback starts at the local playlist's current index, so a row chosen with
                    // previous or next while the service was elsewhere plays from there; with no
                    // playlist it is 0.
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }

            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    final Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }

            else if ( id == R.id.prev )
            {
                // When the service is on our list it moves; otherwise only the local current index
                // moves and the rows redraw, without starting playback.
                if ( isPlaylistActive() )
                {
                    final Intent intent = new Intent(audioService.getPrevAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
                
                else if ( playlist != null )
                {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            
            else if ( id == R.id.next )
            {
                if ( isPlaylistActive() )
                {
                    final Intent intent = new Intent(audioService.getNextAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
                
                else if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            
            else if ( id == R.id.indicator_shuffle )
            {
                if ( getPlaylistMode() == ShuffleMode.SEQUENTIAL )
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(ShuffleMode.SHUFFLE, message);
                }
                
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, message);
                }
            }

            else if ( id == R.id.indicator_repeat )
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    
                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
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

    /**
     * The item id is the row position written by onCreateTrackContextMenu, and the group id picks
     * the action. Handled groups return true even when a guard skips the action; an id of -1 or an
     * unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retVal;
        int index = item.getItemId();

        if ( index != -1 )
        {
            switch (item.getGroupId())
            {
                case REQUEST_RINGTONE:
                {
                    // Setting a sound needs two grants: write-settings first, through the system
                    // screen when missing, then storage, asked for in
                    // requestStoragePermissionAndSet.
                    if ( ringtoneAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionAndSet(REQUEST_RINGTONE, index);
                        }
                        
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }

                case REQUEST_NOTIFICATION_SOUND:
                {
                    if ( notificationAllowed )
                    {   
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND, index);
                        }
                        
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }

                case REQUEST_ALARM_SOUND:
                {
                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermissionAndSet(REQUEST_ALARM_SOUND, index);
                        }
                        
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                }

                case MENU_SHARE:
                {
                    if ( shareAllowed )
                    {
                        Intent share = null;

                        if ( playlist != null )
                        {
                            // The index comes from when the menu was built. getItem is relied on to
                            // return null if the playlist was replaced since then.
                            final AudioItem selectedItem = playlist.getItem(index);
                            if ( selectedItem != null )
                            {
                                // The label is the track's title, artist, album and year wrapped
                                // in the listening_to string, plus the address for downloadable
                                // tracks.
                                String shareTitle = formatTrackLabel(selectedItem);
                                if ( shareTitle.length() == 0 )
                                {
                                    shareTitle = getString(R.string.listening_to, AppInfoHelper.getAppName(this, defaultStreamName));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareTitle);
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

                        if ( share != null )
                        {
                            startActivity(share);
                        }
                    }
                    
                    break;
                }

                // Only records the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog when that dialog is prepared.
                case MENU_TRACK_INFO:
                {
                    if ( playlist != null )
                    {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if ( selectedItem != null )
                        {
                            selectedItem.trackType.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    
                    break;
                }
                
                // Download and then play: through the bound cache service when connected,
                // otherwise through a DOWNLOAD intent whose AUTOPLAY extra is true. Live streams
                // and non-downloadable items are skipped.
                case MENU_CACHE_DOWNLOAD_AND_PLAY:
                {
                    if ( playlist != null )
                    {
                        final AudioItem selectedItem = playlist.getItem(index);

                        if ( selectedItem != null &&
                             selectedItem.isDownloadable() &&
                             selectedItem.trackType.isLiveStream() == false )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            
                            else
                            {
                                Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    
                    break;
                }
                
                // Same as download-and-play but with auto-play off.
                case MENU_CACHE_DOWNLOAD:
                {
                    if ( playlist != null )
                    {
                        final AudioItem selectedItem = playlist.getItem(index);

                        if ( selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            selectedItem.trackType.isLiveStream() == false )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download(selectedItem.uri, false, false);
                            }
                            
                            else
                            {
                                Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_CACHE_CANCEL:
                {
                    if ( playlist != null && audioCacheService != null )
                    {
                        final AudioItem selectedItem = playlist.getItem(index);

                        if ( selectedItem != null )
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;
                }

                case MENU_PLAY:
                case MENU_PLAY_START:
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the current track of a service playing
                // this playlist; other rows are ignored.
                case MENU_PAUSE:
                {
                    if ( audioService != null &&
                         playlist != null &&
                         playlist.matches(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_STOP:
                {
                    if ( audioService != null &&
                         playlist != null &&
                         playlist.matches(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(index) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(),
                                                         null,
                                                         this,
                                                         audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Reset: when the row is the service's current track, the service seeks to 0
                // without resuming and the saved progress for that uri is cleared; for any other
                // row only the cache service's progress is cleared. Rows redraw only if something
                // changed.
                case MENU_RESET:
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean changed;

                        if ( playlist.matches(audioService.getPlaylist()) &&
                             playlist.isCurrentIndex(index) )
                        {
                            audioService.startIndex = 0;
                            // Auto-play is turned off before the seek so the reset does not resume
                            // playback.
                            audioService.setAutoPlay(false); // don't resume playback
                            audioService.seekTo(0);

                            if ( audioCacheService != null )
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }

                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        else
                        {
                            changed = false;
                        }
                        
                        if ( changed )
                        {
                            // Clear the progress
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound cache service or, when unbound,
                // through a DELETE intent.
                case MENU_CACHE_CLEAR:
                {
                    if ( playlist != null )
                    {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if ( selectedItem != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }

                            else
                            {
                                Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE",
                                                           null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", selectedItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            retVal = true;
        }

        else
        {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds the screen in order: inflate the music controls, wire the buttons, set up the list,
     * restore saved state, choose how the playlist is obtained, then register for volume keys, ads
     * and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264689_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub; if inflation gives nothing, the stub is hidden so it
        // takes no space.
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ( inflated == null )
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( defaultStreamName == -1 )
        {
            defaultStreamName = AppInfoHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // Restored state covers the track info dialog, the last failed stream address, the title
        // text and the refresh flags.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup item or an open info dialog both count as restoring track info, which
            // changes the max age passed to the load below.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if ( statusText != null )
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(SHOW_REFRESH_PROGRESS);
            
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        else
        {
            restoringTrackInfo = false;
        }
        
        // Set only on a fresh create, so a rotation does not restart playback at track 0.
        pendingInitialSync = savedInstanceState == null;
        
        // While the manager is not loading or expanding, an expandable playlist is loaded
        // asynchronously, and the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A static one is built from the
        // resource arrays right here.
        if ( Audio264689_PlaylistManager.isLoadingOrExpanding(this) == false )
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio264689_track_types,
                                                       R.array.Audio264689_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // While the info dialog is showing or being restored, the load is sent a max age
                // of 0 instead of one day.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE : 0L;
                startPlaylistLoad(maxAge);
            }
            
            else
            {
                // Static playlist
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
                                                                                          R.array.Audio264689_track_files,
                                                                                          R.array.Audio264689_track_titles,
                                                                                          R.array.Audio264689_track_descriptions,
                                                                                          R.array.Audio264689_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                // A static playlist is ready at once, so the adapter is set up right away instead
                // of waiting for a manager broadcast.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        
        else
        {
            // The manager is already busy and will answer by broadcast. Flags are recomputed only
            // on a fresh start, since a recreation has them from the bundle.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio264689_track_types,
                                                           R.array.Audio264689_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // If an expansion is already running, the refresh spinner is shown, or deferred until
            // the menu exists.
            if ( Audio264689_PlaylistManager.isExpanding(this) )
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        final Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( d != null )
        {
            lastRotation = d.getRotation();
        }

        // -1 asks for colours from the toolbar theme rather than a palette.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info layout is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup and removes the dialog so the next request
                        // gets a new one; without a running task the dialog just closes.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Keeps or removes the share and refresh items, captures the refresh item so the spinner can
     * be shown, and starts it here if a request came in before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean retVal;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if ( shareMenuVisible )
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; otherwise refreshMenuItem is
        // nulled, so showRefreshAction only records the request.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the menu item has been created, show the progress bar
            if ( startProgressWhenActionReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        retVal = super.onCreateOptionsMenu(inflater, menu, false);

        return retVal;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blinker posts to the main thread until it is stopped.
        if ( blinkTimer != null )
        {
            blinkTimer.stop();
        }

        // Cancelling the lookup means its callbacks should not reach this activity after it is
        // gone.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Options menu: refresh re-expands the playlist, stop goes to the service, share builds a
     * text, the mode submenus set shuffle and repeat, and "go to current track" only shows a
     * toast. The shuffle entries leave handled false, so those calls also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The list position is saved before expanding, so the list can scroll back to it
                // when the new playlist arrives.
                savePlaybackPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    final Intent intent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;
            }

            case R.id.share:
            {
                String shareTitle = "";
                
                // Share text, in order of preference: the service's now-playing text plus the
                // address of a downloadable current item, then the local current item's label,
                // then "listening to" with the app name.
                if ( audioService != null &&
                     audioService.hasTrack() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null &&
                         nowPlaying.length() > 0 &&
                         nowPlaying.equals(getString(R.string.no_track)) == false )
                    {
                        shareTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null &&
                         currentItem.isDownloadable() )
                    {
                        if ( shareTitle.length() > 0 )
                        {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                }
                
                else if ( playlist != null &&
                          playlist.getCurrentIndex() != -1 )
                {
                    shareTitle = formatTrackLabel(playlist.getCurrentItem());
                }
                
                if ( shareTitle.length() == 0 )
                {
                    shareTitle = getString(R.string.listening_to, AppInfoHelper.getAppName(this, defaultStreamName));
                }
                
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareTitle);

                startActivity(share);

                handled = true;
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            
            default:
            {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }
    
    /**
     * Fills a managed dialog each time it is shown. The info dialog shows the title, or a no-title
     * text, and shows each optional field with its heading and divider only when non-empty. The
     * progress dialog starts the lookup: stream metadata for live streams, asset or file tags for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo &&
                 trackInfoView != null )
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( title != null )
                {
                    if ( trackInfoTitle != null &&
                         trackInfoTitle.length() > 0 )
                    {
                        title.setText(trackInfoTitle);
                    }
                    
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ( trackInfoArtist != null &&
                         trackInfoArtist.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
                
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView field = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ( trackInfoAlbum != null &&
                         trackInfoAlbum.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView field = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ( trackInfoYear != null &&
                         trackInfoYear.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ( trackInfoShoutcast != null &&
                         trackInfoShoutcast.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView field = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ( trackInfoDescription != null &&
                         trackInfoDescription.length() > 0 )
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if ( field != null )
                        {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);
                            
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out; scrolling right away would have no
                            // content to move through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility(View.GONE);
                        }
                        if ( field != null )
                        {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        
        else if ( id == DIALOG_GETTING_TRACK_INFO )
        {
            // The lookup works on a local copy of the item, because callbacks clear
            // pendingTrackInfoItem.
            final AudioItem item = pendingTrackInfoItem;

            if ( item != null )
            {
                if ( item.trackType.isLiveStream() )
                {
                    // A stream whose address matches the last failed one is not fetched again; its
                    // dialog opens with empty metadata, showing only the title and description.
                    if ( isNewBadHtml(item.uri) )
                    {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback()
                        {
                            @Override
                            public void onDownloaded(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                            
                            @Override
                            public void onError(String html,
                                                int code)
                            {
                                // Only a bad page and an HTTP error keep the address in lastBadHtml. The
                                // progress dialog gives way to the error toast.
                                if ( code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP_STATUS )
                                {
                                    lastBadHtml = html;
                                }
                                
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                uiHandler.post(new Audio264689ErrorRunnable(Audio264689.this));
                            }
                        };
                        
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    }
                    
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                
                else
                {
                    pendingTrackInfoItem = item;

                    // For file and asset lookups, both task fields are cleared in the callback,
                    // and the dialog swap runs on the UI thread. Artist, album, year and
                    // description come from the tags only when the task returned info; otherwise
                    // all four are blank.
                    TrackInfoCallback fileListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo fileInfo)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if ( uiHandler != null )
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;

                                        if ( fileInfo != null )
                                        {
                                            trackInfoArtist = fileInfo.artist;
                                            trackInfoAlbum = fileInfo.album;
                                            trackInfoYear = fileInfo.year;
                                            trackInfoDescription = item.description;
                                        }

                                        else
                                        {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = "";
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Use different tasks depending on where the uri is
                    if ( item.isAsset() )
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String lookupPath = item.uri;
                            String folder = ( playlist != null ) ? playlist.folder : null;
                            if ( folder != null &&
                                "".equals(folder) == false )
                            {
                                lookupPath  = folder + "/" + lookupPath;
                            }
                            AssetFileDescriptor assetDesc = getAssets().openFd(lookupPath);

                            assetTask.execute(assetDesc);
                        }
    
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if ( uiHandler != null )
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio264689.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    
                    else
                    {
                        // Anything not an asset is passed to FileInfoTask by its uri.
                        FileInfoTask fileTask = new FileInfoTask(fileListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }

            else
            {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed and an error toast is shown.
                if ( uiHandler != null )
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio264689.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown; an
     * unrecognized repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                int shuffleModeId = (getPlaylistMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
                if ( shuffleModeItem != null )
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    
                    case ONE_TRACK:
                    {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    
                    default:
                    {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if ( repeatModeItem != null )
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code tells which sound type was asked for, and pendingRequestType gives the row.
     * The pending request is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] results)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if ( results.length > 0 &&
                     results[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case REQUEST_NOTIFICATION_SOUND:
            {
                if ( results.length > 0 &&
                     results[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case REQUEST_ALARM_SOUND:
            {
                if ( results.length > 0 &&
                     results[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED triggers a new expansion, SAVED a load with the one-day max age; any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio264689_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                startPlaylistExpand();
            }

            else if ( status == PlaylistStatus.SAVED )
            {
                startPlaylistLoad(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, refresh and title state read back in onCreate; the dialog's
     * scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ( pendingTrackInfoItem != null )
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if ( showingTrackInfo &&
             trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(SHOW_REFRESH_PROGRESS, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player, registers the three receivers, and refreshes the seek bar. Each
     * receiver field is null only when unregistered, so registration here pairs with
     * unregistration in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        IntentFilter filter = null;

        if ( serviceBound == false && serviceBinding == false )
        {
            // serviceBinding is set before the bind call so a quick second onStart does not bind
            // again before the connection arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the binding if it is not already running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null )
        {
            filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if ( playlistManagerReceiver == null )
        {
            filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases everything onStart took: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters the receivers and clears
     * cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
            if ( Audio264689_PlaylistManager.isSavingOrExpanding(this) == false )
            {
                savePlaylist();
            }
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( serviceBound || serviceBinding )
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes updateSeekBar fetch the now-playing text again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Called with a swatch colour for the control strip and a palette colour for the controls; -1
     * for either means none, and applyToolbarColors then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb,
                                        int paletteRgb)
    {
        if ( swatchRgb != -1 )
        {
            toolbarSwatchColor = swatchRgb;

            // The controls' root keeps its own id because the stub was given View.NO_ID as its
            // inflated id.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(paletteRgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example title "T",
     * artist empty, album "B", year "Y" gives "T (B, Y)"; title alone gives "T". A downloadable
     * item gets its address appended, an untitled one shows only its address, and the result is
     * wrapped in listening_to.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String itemName = "";
        String title;
        String album;
        String artist;
        String year;
        
        if ( item != null )
        {
            if ( item.title != null &&
                 item.title.length() > 0 )
            {
                title = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum  = album  != null && album.length()  > 0;
                boolean haveYear   = year   != null && year.length()   > 0;
                
                if ( haveArtist || haveAlbum || haveYear )
                {
                    // display track, artist, album, year
                    itemName = title + " (";
                    
                    if ( haveArtist )
                    {
                        itemName += artist;
                        
                        if ( haveAlbum )
                        {
                            itemName += ", " + album;
                        }
                        
                        if ( haveYear )
                        {
                            itemName += ", " + year;
                        }
                    }
                    
                    else if ( haveAlbum )
                    {
                        itemName += album;
                        
                        if ( haveYear )
                        {
                            itemName += ", " + year;
                        }
                    }
                    
                    else if ( haveYear )
                    {
                        itemName += year;
                    }

                    itemName += ")";
                }
                
                else
                {
                    // Don't have anything else, just show the title
                    itemName = title;
                }
                
                if ( item.isDownloadable() )
                {
                    if ( itemName.length() > 0 )
                    {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            }
            
            else if ( item.uri != null &&
                      item.uri.length() > 0 )
            {
                // No title, just show the file or web address
                itemName = item.uri;
            }
        }
        
        String formatted = getString(R.string.listening_to, itemName);

        return formatted;
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the primary colour over the current drawable, and
     * every other mode resets the icon and uses the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on. The service's list is shuffled
     * only when isEqualTo says it differs from ours, so an identical list is not shuffled twice.
     */
    private void setPlaylistMode(ShuffleMode mode,
                                 String statusMessage)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            
            if ( mode == ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            
            if ( mode == ShuffleMode.SHUFFLE )
            {
                if ( playlist != null ? (servicePlaylist.isEqualTo(playlist) == false) : true )
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        // commit writes synchronously, so getPlaylistMode returns the new mode straight away; the
        // stored name is what the next launch starts with.
        SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null )
            {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());

                // Commit the edits
                prefsEditor.commit();
            }
        }
        
        if ( statusMessage != null &&
            statusMessage.length() > 0 )
        {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon in the primary colour,
     * and OFF or anything else the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null )
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat mode goes to the service through its setter, onto the local playlist, to the
     * indicator and into preferences, followed by an optional toast.
     */
    private void setRepeatMode(RepeatMode mode,
                               String statusMessage)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null )
            {
                prefsEditor.putString(REPEAT_MODE, mode.name());

                // Commit the edits
                prefsEditor.commit();
            }
        }

        if ( statusMessage != null &&
             statusMessage.length() > 0 )
        {
            showToast(statusMessage);
        }
    }

    /**
     * The same listener receives both OK and Cancel; callers tell them apart by the button value.
     */
    private void showConfirmDialog(String statusMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(statusMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the info dialog for a live stream. The task fields are cleared at once so no other
     * lookup is treated as running. A null metadata or the StreamMetadata.empty() instance gives
     * just the title; otherwise the song title is added below a blank line, and a five-line block
     * shows online status, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata)
    {
        // No more trying here
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if ( uiHandler != null )
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    if ( metadata != null && metadata != StreamMetadata.empty() )
                    {
                        String newline = System.getProperty("line.separator");

                        if ( metadata.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast =
                                status + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    }
                    
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each setter looks its view up on first use and keeps it, so it also works before
     * updateSeekBar or onCreate has cached anything.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }
    
    /**
     * Seeds the manager with an empty playlist carrying this screen's key, modes and class name,
     * then asks it, with the application context, to expand the resource arrays and save the
     * result to the playlist file. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand()
    {
        final Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.EXPAND",
                                   null,
                                   this.getApplicationContext(),
                                   Audio264689_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = PLAYLIST_KEY;
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio264689_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264689_track_files);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264689_track_titles);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264689_track_descriptions);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264689_track_types);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays up until the EXPANDED or ERROR broadcast calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        final Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio264689_PlaylistManager.class);

        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Builds the adapter once and afterwards only swaps its playlist, scrolls back to the saved
     * row, and runs the one-time initial sync when the service is already connected.
     */
    private void refreshPlaylistAdapter()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264689));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( playlistAdapter != null )
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if ( preferences != null )
            {
                int currentTrack = preferences.getInt(PLAYING_KEY, 0);
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition(currentTrack);
                }
            }
            
            // Same rule as in onServiceConnected: play track 0 when the service is stopped, or
            // paused on a different playlist; whichever path first has both pieces does it.
            if ( pendingInitialSync &&
                 playlist != null &&
                 audioService != null )
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() || 
                                     (audioService.isPaused() && (isSamePlaylist == false));
                if ( shouldPlay )
                {
                    playTrackAt(0);
                }
                pendingInitialSync = false;
            }
        }
    }

    
    /**
     * The stored name wins, defaulting to OFF when nothing is stored; Enum.valueOf throws if the
     * stored name is not a RepeatMode. The fallbacks to the playlist, the service and OFF apply
     * only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            String repeatName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatName);
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            String shuffleName = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleName);
        }
        
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Hands an updated playlist to the service while keeping the service's current track. If the
     * service holds a list other than ours whose contents also differ from the update, it is left
     * alone. Otherwise the service's index is reused when that row is its current item, else the
     * item is searched by identity and then by uri; for example a service on row 3 whose item
     * matches keeps row 3.
     */
    private void syncPlaylist(Playlist updatedPlaylist)
    {
        if ( audioService != null && updatedPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                if ( servicePlaylist.isEqualTo(playlist) == false )
                {
                    if ( servicePlaylist.matches(updatedPlaylist) == false )
                    {
                        return;
                    }

                    // Carry the service's current track over to the updated playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 ||
                         (AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null )
                        {
                            index = updatedPlaylist.indexOf(audioItem);
                            if ( index == -1 )
                            {
                                index = updatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    if ( updatedPlaylist.isValidIndex(index) )
                    {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the adapter
                // can show it even when no index was carried over.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            // startIndex is reset on every hand-off to the service. The same pattern
            // appears everywhere setPlaylist is called in this class.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is, along with the playlist's state
     * name and current index.
     */
    private void savePlaybackPosition()
    {
        if ( layoutManager != null )
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == -1 )
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putInt(PLAYING_KEY, position);
                    if ( playlist != null )
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager takes the playlist from its static holder, so it is published right before the
     * SAVE intent.
     */
    private void savePlaylist()
    {        
        final Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio264689_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio264689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The gate for most controls and broadcasts: true only when the service is bound and holds a
     * playlist with the same contents as ours.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Moves the local index first, so an unbound service still starts on the right row. Then it
     * hands over the playlist and sends play for that index, binding with the same intent if not
     * bound yet, else refreshing the seek bar at once.
     */
    private void playTrackAt(int index)
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if ( item != null &&
             audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the new track's
            // text from the service.
            trackTitleView = null;
            
            if ( serviceBound == false )
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the bar up on every call, since onStop clears it. It is enabled only while our
     * playlist is active; with a track loaded, its maximum is the duration, position and times are
     * filled, and polling starts while playing. The listener seeks only when the playlist is
     * active.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService != null && isPlaylistActive() )
            {
                seekBar.setEnabled(true);

                if ( audioService.hasTrack() )
                {
                    seekBar.setMax(audioService.getDuration());

                    if ( trackTitleView == null )
                    {    
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }

                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        if ( fromUser &&
                             audioService != null )
                        {
                            // User moved the seek bar
                            if ( isPlaylistActive() )
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only for a non-null address different from the last failed one; for example, with
     * lastBadHtml holding X, X gives false and any other address true.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean retVal = (html != null && html.equals(lastBadHtml) == false);
        return retVal;
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and the service is on
     * our playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistActive();

        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no palette colour, so the primary colour comes from the toolbar theme's text
     * colour; the secondary colour is the theme's inactive variant of it, or equal to the primary
     * when no theme is set. The transport controls and times get the primary colour, and the mode
     * indicators the secondary one.
     */
    private void applyToolbarColors(int color)
    {
        if ( color == -1 )
        {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( resid != 0 )
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        }

        else
        {
            primaryColor = color;
        }
        
        secondaryColor = primaryColor;
        
        int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( resid != 0 )
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
        }

        {
            ImageView playButton = (ImageView)findViewById(R.id.play);
            if ( playButton != null )
            {
                playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView pauseButton = (ImageView)findViewById(R.id.pause);
            if ( pauseButton != null )
            {
                pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView trackLabel = (TextView)findViewById(R.id.track_title);
            if ( trackLabel != null )
            {
                trackLabel.setTextColor(primaryColor);
            }
        }
        
        {
            TextView currentTime = (TextView)findViewById(R.id.time_current);
            if ( currentTime != null )
            {
                currentTime.setTextColor(primaryColor);
            }
        }

        {
            ImageView previousButton = (ImageView)findViewById(R.id.prev);
            if ( previousButton != null )
            {
                previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView nextButton = (ImageView)findViewById(R.id.next);
            if ( nextButton != null )
            {
                nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
            if ( shuffleIndicator != null )
            {
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
            if ( repeatIndicator != null )
            {
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        
        {
            TextView totalTime = (TextView)findViewById(R.id.time_total);
            if ( totalTime != null )
            {
                totalTime.setTextColor(primaryColor);
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }

        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created after this does not show the spinner.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Write-settings is a runtime grant only from Marshmallow on; older versions always count as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    /**
     * Records the request, then checks storage permission. Without it the system prompt is shown
     * directly, or after a confirmation dialog when a rationale is due, and
     * onRequestPermissionsResult finishes the job. With it, the request code maps to a
     * RingtoneManager type, the sound is set, and the pending request is cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode,
                                                int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = index;
        
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            if ( !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            
            else
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code comes from the stored field, not the argument,
                                // so it matches what onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Audio264689.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;
                            }
                            
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
        }
        
        else
        {
            int type = -1;
            
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                {
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                }
                
                case REQUEST_NOTIFICATION_SOUND:
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                }
                
                case REQUEST_ALARM_SOUND:
                {
                    type = RingtoneManager.TYPE_ALARM;
                    break;
                }
            }
            
            if ( type != -1 )
            {
                setAsSound(index, type);
            }
            
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    /**
     * Records the request and, after confirmation, opens the system write-settings page for this
     * package; the return lands in onActivityResult under REQUEST_WRITE_SETTINGS. Declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
    
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
    
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
    
            default:
            {   
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        
        return typeName;
    }

    /**
     * Sets a row's track as a system sound through SetRingtoneService, sending the item, the
     * playlist folder and the type. External storage must be mounted; live streams are refused,
     * and so are ringtones on devices without telephony, each with a toast.
     */
    private void setAsSound(int index,
                            int type)
    {
        if ( "mounted".equals(Environment.getExternalStorageState()) )
        {
            if ( playlist != null )
            {
                final AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if ( selectedItem != null )
                {
                    if ( selectedItem.trackType.isLiveStream() )
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    
                    else if ( hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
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
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony()
    {
        boolean retVal;

        // see if device supports telephony
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm == null )
        {
            retVal = true;
        }

        else
        {
            if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
            {
                retVal = false;
            }

            else
            {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * One Toast is reused and its text replaced, so quick mode toggles replace the message instead
     * of queueing toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ( message != null &&
             message.length() > 0 )
        {
            if ( toastMessage == null )
            {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if ( toastMessage != null )
            {
                toastMessage.setText(message);
                toastMessage.show();
            }
        }
    }
}
