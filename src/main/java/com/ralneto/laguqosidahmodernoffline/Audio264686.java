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
 * Activity hosting the player. It is the click listener for every transport button, and it is the
 * track click and context listener passed to the PlaylistAdapter that refreshList creates, so row
 * taps arrive in onTrackClick and row menus in onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio264686 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {

    /**
     * Both are created in onCreate. The layout manager also supplies the first fully visible row
     * that savePlaylistState stores as "listIndex", and refreshList scrolls back to that row.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet set. onCreate fills it from AppInfoHelper.getAppNameResId, and the share
     * paths pass it to AppInfoHelper.getAppName when they fall back to naming the app.
     */
    int accentColor = -1;
    /**
     * Together these describe a sound request waiting on a permission step, with -1 meaning none
     * is pending. permissionRequestCode is 1, 2 or 3, which ensureStoragePermission maps to
     * ringtone, notification and alarm. permissionType holds the playlist position of the chosen
     * track, not a type. Every path that ends the request resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionType = -1;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise. When it
     * is null, startRefreshAnimation records the request in progressPending instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays it once the item is found. It is saved as
     * "StartProgressWhenActionReady" so the spinner returns after recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item stays in the menu. It is set to true when the playlist
     * is expandable and is saved across recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * The list shown in the recycler. It is replaced when the manager broadcasts a loaded or
     * expanded playlist. When it matches the service's list, onServiceConnected swaps it for the
     * service's own instance, so the screen and the service then share one object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * goes through the manager service (load, expand, save). When false, onCreate builds it
     * directly from resources and nothing is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only in onCreate. Whichever of onServiceConnected or refreshList first runs with both a
     * playlist and a service consumes it, and both paths clear it afterwards.
     */
    private boolean pendingRefresh;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is up. Both of its dismissal paths clear it. It is
     * saved across recreation, and when true onCreate loads the playlist with a zero maximum age
     * instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The inflated body of dialog 2. onPrepareDialog fills it in, and onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track info strings are filled by showTrackInfo and read by onPrepareDialog. A null or
     * empty value hides that field's heading, divider line and text. All of them are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched. Context group 6 sets it before showing dialog 3,
     * and it is saved as "GettingTrackInfo" so onCreate can tell a fetch was running. It is
     * cleared when the result is shown, on failure, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheTask;
    /**
     * Registered in onStart for the two SetRingtoneService broadcasts and unregistered in onStop.
     * Null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The running metadata task started by onPrepareDialog for dialog 3. Cancelling the progress
     * dialog or destroying the activity cancels it with interruption allowed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Compared against a live stream's URI before fetching its metadata, and saved under
     * "LastBad7Html". Being volatile, a write from any thread is seen by the next read on another
     * thread.
     */
    volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static, so every instance of this activity shares one resolver for isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    private Audio264686.CacheSyncTask syncTask;
    /**
     * Reloaded in onStart from PodcastPreferences.getDefaultPlayMode each time the screen becomes
     * visible.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so each new message replaces the text of the same
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and restored in onCreate. The receiver compares it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * These starting values are overwritten by applyThemeColors at the end of onCreate. The
     * primary color tints the active controls and the secondary color the inactive shuffle and
     * repeat indicators.
     */
    private int primaryColor = ~0x20000000;
    private int secondaryColor = ~0x20000000;
    /**
     * The palette color from onToolbarSwatchReady, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. audioService itself is
     * not cleared on disconnect, so a non-null service with this flag false means the binding was
     * lost.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, while cancel and progress reset do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Feature switches that decide which context menu entries are added and whether their
     * selections act. shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Views looked up lazily by their setters. onStop clears titleView and seekBar so the next use
     * finds them again. A null titleView also makes updateSeekBar reload the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Current phase of the blink. Each tick of blinkTimer flips it.
     */
    private boolean blinkOn = false;
    // Toggles the current time label while playback is paused
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up the label. Each tick shows the label
            // when blinkOn was true and hides it otherwise, then flips the flag, so two ticks make
            // one visible and hidden cycle.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the metadata error paths use it to run dialog work there.
     */
    final Handler handler = new Handler();
    /**
     * The display rotation as read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Marks that bindService was called but the connection has not yet arrived. It stops onStart
     * from binding twice and lets onStop unbind a binding that is still pending.
     */
    private boolean serviceStartRequested = false;
    /**
     * Reads the position once and reschedules itself every 1000 ms only while the service reports
     * it is playing, so ticking stops after a pause or stop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1 and the
                    // label shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio264686.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The binder carries the service through its serviceRef. After connecting, the seek bar and
     * indicators are synced and the playlist is reconciled with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            Audio264686.this.updateSeekBar();
            // Restarts the blink when the screen reconnects to a service left paused, so the
            // paused look survives leaving and returning.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the service has no list or an empty one, it gets ours without
            // autoplay. If its list matches ours, we adopt the service's instance so its current
            // index is shown and the adapter rebinds to it. If it plays some other list, that list
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingRefresh is true only on a fresh launch, so track 0 autoplays once, when
                // the service is stopped or paused on another list, and never again after
                // recreation.
                if (pendingRefresh) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist)) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored preferences here because playback state
            // is only known once the service is connected.
            Audio264686.this.updateShuffleIndicator(Audio264686.this.getShuffleMode());
            Audio264686.this.updateRepeatIndicator(Audio264686.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays, so playTrackAt can still
            // reach it and bind again.
            Audio264686.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to use this screen's cache file name.
            audioCacheService.requestCache("Audio264686_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Records the position as the playlist's current index, then asks the service to play it.
     * Nothing is sent unless the adapter has an item at that position and a service reference
     * exists. The service first gets our playlist with start index 0 and autoplay off, and the
     * play intent carries the position as TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call rewrite the title
            // from the service's now-playing text.
            titleView = null;
            // A service reference with no binding means the connection was dropped. Binding with
            // the same intent restores it, and onServiceConnected then calls updateSeekBar.
            if (!serviceBound) {
                serviceStartRequested = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry uses its group id as the action code and its item id as the row position, and
     * onContextItemSelected decodes both. The info entry (group 6) is added only when the row has
     * an item. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A device without a phone radio gets no ringtone entry, and setAsSound rejects
            // ringtones on such devices too.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as having no telephony. A missing
     * TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. On return, if access was granted and a request is still pending, the flow moves on
     * to the storage-permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionType != -1))
                    ensureStoragePermission(permissionRequestCode, permissionType);
            } else {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button forwards an action intent to the service. Play re-sends our playlist and the
     * current index, or 0 when there is no playlist. Play, pause and stop do nothing until the
     * service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null service, so the service is
                // reachable in this branch. When the service plays another list, prev and next
                // only move our own index and redraw the rows, and nothing plays.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
     * The item id is the row position set by onCreateTrackContextMenu. An id of -1 means the item
     * is not a track entry, and it goes to the superclass. A group that is not listed also goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();
        boolean handled;
        if (pos != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) go through the same chain:
                // write-settings access first, then storage permission, then setAsSound. The group
                // number becomes the request code that ensureStoragePermission later maps to a
                // RingtoneManager type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                // Shares the row's description as plain text. When there is no playlist or item, a
                // toast is shown and no chooser opens.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                String track = describeTrack(item);
                                if (track.length() == 0) {
                                    track = getString(R.string.listening_to,
                                            AppInfoHelper.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog for id 3 reads
                // pendingItem and starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 both queue a download of a downloadable, non-live track. They
                // differ only in the autoplay flag (true for 11, false for 12). Without a bound
                // cache service, the same request goes to AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Unlike download and delete, there is
                // no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the chosen row.
                case 14:
                    playTrackAt(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) apply only when the service plays this list and the row
                // is its current track, so using the menu on any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts a track from zero. For the row the service is playing, it seeks to 0
                // and also clears the stored progress. For any other row, it only clears the
                // stored progress, which needs the cache service. The rows are redrawn only when
                // something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateDone;
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(pos))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            updateDone = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            updateDone = true;
                        } else {
                            updateDone = false;
                        }

                        if (updateDone) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, through the bound service or else through a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group counts as handled even when its guards skip the action, so the
            // superclass never sees those selections.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the controls, wires the buttons and recycler, restores saved state, then picks the
     * playlist source. The restore must come before the source choice because it sets
     * showingTrackInfo, which sets the load age, and pendingRefresh depends on whether a saved
     * state exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264686_activity_title);
        ViewStub stub;
        // The layout stub for the music controls is filled from R.layout.music_controls. It is
        // hidden if inflating returns nothing.
        if ((stub = (ViewStub) this.findViewById(R.id.music_controls)) != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton;
        if ((prevButton = (ImageButton) this.findViewById(R.id.prev)) != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton next;
        if ((next = (ImageButton) this.findViewById(R.id.next)) != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle;
        if ((shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat;
        if ((repeat = (ImageButton) this.findViewById(R.id.indicator_repeat)) != null) {
            repeat.setOnClickListener(this);
        }

        // A fixed-size recycler lets RecyclerView skip relayout of itself when the adapter
        // contents change.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // Filled only once. A value restored or set earlier is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppInfoHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState, under the same keys. A saved
        // pendingItem means a track info fetch was running, which changes the load age below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restores the track info strings written by onSaveInstanceState. A restored
            // pendingItem means a fetch was running, so gettingTrackInfo is set.
            if ((this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restores the refresh menu flags and the expandable flag so the menu and spinner look
            // the same after recreation.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = savedInstanceState == null;
        // When the manager is idle, the source is chosen. An expandable list is loaded from the
        // saved file through the manager. Otherwise the list is built at once from the resource
        // arrays and shown.
        if (!Audio264686_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264686_track_types,
                    R.array.Audio264686_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While a track info dialog was
                // showing or being fetched, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A list built straight from the file, title, description and type arrays. It
                // carries the current stored shuffle and repeat modes and this class name, and it
                // uses the same key that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio264686/playlist_746507_245788_264686";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio264686_track_files,
                        R.array.Audio264686_track_titles, R.array.Audio264686_track_descriptions,
                        R.array.Audio264686_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.className = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy loading or expanding, so no new request is sent; its
            // result reaches PlaylistManagerReceiver once onStart registers it. Only on a fresh
            // launch are the flags recomputed, since otherwise they were restored above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264686_track_types,
                        R.array.Audio264686_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio264686_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display;
        // Records the current display rotation.
        if ((display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
            this.displayRotation = display.getRotation();
        }

        // ~0x0 is -1, the value that makes applyThemeColors take the text color from the toolbar
        // theme.
        applyThemeColors(~0x0);
    }

    /**
     * The share item is promoted to an always-visible action with a share icon when enabled, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        (inflater = this.getMenuInflater()).inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem;
            if ((shareItem = menu.findItem(R.id.share)) != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item reference lets startRefreshAnimation and stopRefreshAnimation
        // expand and collapse its action view.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Managed dialogs. Id 2 is the track info sheet and id 3 is the indeterminate "getting info"
     * progress dialog shown while a task runs. onPrepareDialog fills both each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll offset. Both the OK button and cancel clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio264686.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio264686.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog dlg;
                (dlg = new ProgressDialog(this)).setMessage(this.getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling aborts the running task with interruption and clears pendingItem.
                // removeDialog discards the managed dialog so the next showDialog(3) builds a
                // fresh one. Nothing happens if no task is set.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio264686.this.infoLoadTask != null) {
                            Audio264686.this.infoLoadTask.cancel(true);
                            Audio264686.this.infoLoadTask = null;
                            Audio264686.this.pendingItem = null;
                            Audio264686.this.removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker posts to the main thread until it is stopped.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Cancelling with interruption allowed ends the background fetch.
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Every branch that handles the item returns true. Otherwise the selection goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and playback state first, then rebuilds the playlist from
            // resources through the manager.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The share text is built from the first source available. First, the service's
            // now-playing text, plus the URI of a downloadable current track. Next, a description
            // of this playlist's current item. Last, a line naming the app.
            case R.id.share: {
                String text = "";
                // A now-playing text equal to R.string.no_track is a placeholder and is left out.
                // For example, "Song" with a downloadable track gives the listening_to text for
                // "Song", a space, then the URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isDownloadable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used only when no service has a track and the playlist has a current index.
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                // An empty text means neither source produced anything, so the app name is shared
                // instead.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfoHelper.getAppName(this, this.accentColor))
                        : text;

                Intent shareIntent;
                (shareIntent = new Intent(Intent.ACTION_SEND)).setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends the stop action to the service. The item counts as handled even when no
            // service is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, playback state and current index in the activity's preferences
     * every time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields. Dialog 3 starts the background fetch whose
     * result later opens dialog 2 through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only while it is meant to be showing and its view has been
            // inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text;
                if ((text = (TextView) this.trackInfoView.findViewById(R.id.title_text)) != null) {
                    // An empty or missing title shows R.string.track_has_no_title instead of
                    // leaving the field blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // This restores the offset saved in onSaveInstanceState, or 0 for a new
                        // dialog.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by track kind. Live streams go to MetadataFetchTask on the URI.
            // Bundled assets go to AssetMetadataTask on an opened asset descriptor. Anything else
            // goes to FileInfoTask on the URI. Each task is stored in infoLoadTask so it can be
            // cancelled.
            AudioItem item;
            if ((item = this.pendingItem) != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again. Its dialog opens
                    // with StreamMetadata.empty(), and a null URI also takes that path.
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        AudioDownloadListener listener = new AudioDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.infoLoadTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // A callback tied to this item receives the fetched tags.
                    this.pendingItem = item;
                    TrackInfoCallback callback = new ShowTrackInfoCallback(this, item);

                    // Asset paths are prefixed with the playlist folder when there is one. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.infoLoadTask = task;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoLoadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.infoLoadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Dialog 3 was shown with no pending item, so the error runnable is posted instead
                // of a fetch.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to be shown. Any repeat mode outside the three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        if ((shuffleItem = menu.findItem(R.id.shuffle_mode)) != null) {
            SubMenu subMenu;
            if ((subMenu = shuffleItem.getSubMenu()) != null) {
                MenuItem checkedItem;
                if ((checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem;
        if ((repeatItem = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu;
            if ((subMenu = repeatItem.getSubMenu()) != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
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

                MenuItem checkedItem;
                if ((checkedItem = subMenu.findItem(checkedId)) != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes that ensureStoragePermission passes, and they map to
     * ringtone, notification and alarm. The track position comes from permissionType because the
     * answer arrives after the asynchronous prompt. A denial, or an empty result array from an
     * interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every request code, including codes passed on to
        // super.
        permissionRequestCode = -1;
        permissionType = -1;
    }

    /**
     * Reconciles an expandable list when the user returns. If the manager reports EXPANDED, the
     * list is expanded again. If it reports SAVED, the saved file is reloaded with a one-day
     * maximum age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status;
            // Ads are refreshed before the playlist is reconciled.
            if ((status = Audio264686_PlaylistManager.getStatus(this)) == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is stored, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView;
            if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // The info strings are saved even when null, so a restore leaves unset fields null.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once per start, with PLAYER_TYPE 0, and registers the service,
     * ringtone and playlist-manager receivers. Each null check keeps a receiver from being
     * registered twice. onStop reverses all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStartRequested stops a second bind while an earlier one has not yet connected.
        // playTrackAt sets it too when it rebinds.
        if (!this.serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", (Uri) null,
                    this, AudioService.class);
            startIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the audio service's state, now-playing text, position, track-change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter;
            (serviceFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED")).addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Receives the result and error broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            (ringtoneFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET")).addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts. A load
        // or expand started earlier reports back here.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter;
            (playlistFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Syncs the seek bar right away in case the service was still bound.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then cancels the
     * cache sync, releases the binding and receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps two manager jobs from overlapping on
        // the same playlist file.
        if (this.playlistExpandable && !Audio264686_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling with interruption stops the cache scan, and onPostExecute then skips the
        // redraw.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinding happens only when a binding was made, bound or still pending, since
        // unbindService on an unbound connection throws.
        if (this.serviceBound || serviceStartRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            serviceStartRequested = false;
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

        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, and the controls keep their background. The text color
     * goes to applyThemeColors, where -1 means use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The controls bar is found by the id its layout gives it.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls;
            if ((controls = (LinearLayout) this.findViewById(R.id.music_controls)) != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Saves the pending request, then asks the user. OK opens the system write-settings screen for
     * this app's package with request code 50, and the flow resumes in onActivityResult. Cancel,
     * any other button, or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pos) {
        permissionRequestCode = requestCode;
        permissionType = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionType = -1;
                                break;

                            // Starting the settings screen for a result is what makes
                            // onActivityResult run when the user comes back from it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // request write settings permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionType = -1;
                    }
                });
    }

    /**
     * Saves the pending request, then checks storage permission. If it is already granted, the
     * sound is set at once and the request is cleared. If not, a rationale dialog or a direct
     * prompt is shown, and the answer comes back through onRequestPermissionsResult with the group
     * number as its request code.
     */
    private void ensureStoragePermission(final int requestCode, final int pos) {
        permissionRequestCode = requestCode;
        permissionType = pos;
        // This is the storage permission the sound flow needs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale's OK button requests the permission with permissionRequestCode, read
            // from the field, which still holds the value saved at the top of this method.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio264686.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1 to 3 become RingtoneManager types. Any other code sets nothing, but the
            // pending request is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionType = -1;
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Both buttons get the same listener, so each caller tells them apart by the button constant.
     * Dismissing goes only to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and a ringtone is not requested without telephony. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the type. Each
     * failed check shows its own toast.
     */
    private void setAsSound(int pos, int type) {
        String state = Environment.getExternalStorageState();
        // An unmounted or read-only state stops the request and names the sound kind in the toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(pos)
                        ? playlist.getItem(pos) : null;
                if (selected != null) {
                    if (selected.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones need telephony, so devices without it get this message.
                        // Notification and alarm sounds are still allowed on them.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed alongside the item so the service can locate
                        // bundled assets the same way onPrepareDialog does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException. setAsSound is only ever given the three types in its callers in
     * this class.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds the "listening to" line for a track. For title "Song", artist "A" and album "B", the
     * result is "Song (A, B)". A downloadable track then gets a space and its URI. Without a title
     * the URI is used alone, and with neither the description is empty.
     */
    private String describeTrack(AudioItem track) {
        String description;
        if (track != null) {
            description = track.title;
            if (description != null && description.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // present, and the commas go only between the fields that exist.
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";

                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }

                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Only downloadable tracks get their URI added, so a shared line can point to the
                // file.
                if (track.isDownloadable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else if ((track.uri != null) && (track.uri.length() > 0)) {
                // A track with no title falls back to its URI, and the tag fields are skipped
                // entirely.
                description = track.uri;
            } else {
                description = "";
            }
        } else {
            description = "";
        }

        // The result is always wrapped in the listening_to string, even when the description is
        // empty.
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Asks the manager to write the playlist to "Audio264686_playlist.json". The list is not
     * carried in the intent; it goes through the manager's static holder, so setPlaylist must come
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.SAVE", (Uri) null, this, Audio264686_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264686_playlist.json");
        // Putting the list in the static holder first means it is already there when the manager
        // handles the save intent.
        Audio264686_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Looks the seek bar up again each call and enables it only when the service plays this list.
     * It sets the maximum to the track duration, refreshes the title if the title view was
     * cleared, shows the position and total time, and restarts the once-a-second updater while
     * playing. A new change listener is installed every time.
     */
    private void updateSeekBar() {
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            // With a service playing some other list, or no service at all, the bar is only
            // disabled, leaving the labels as they are.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded only when the view reference was cleared, so text set
                    // by broadcasts is not overwritten on every sync.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position;
                    if ((position = this.audioService.getPosition()) != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration;
                    if ((duration = this.audioService.getDuration()) != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater. It keeps rescheduling itself only while
                    // playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags count. They seek the service only while it plays this list, but
                // the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Needs the cache service and a non-empty URI, and then checks that the file at the cache
     * service's path for that URI exists on disk.
     */
    private boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A primary of -1 means take the text color of the toolbar theme. Any other value is used as
     * given. The secondary color is the theme's inactive variant of the primary, or equal to the
     * primary when there is no toolbar theme.
     */
    private void applyThemeColors(int primary) {
        // Without a toolbar theme, the primary color is left as it was.
        if (primary == -1) {
            int themeId;
            if ((themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = primary;
        }

        // The secondary color starts equal to the primary, so indicators still get a color when no
        // toolbar theme is found.
        this.secondaryColor = this.primaryColor;
        int themeId;
        if ((themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView play;
        if ((play = (ImageView) this.findViewById(R.id.play)) != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView view;
        if ((view = (ImageView) this.findViewById(R.id.pause)) != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText;
        if ((titleText = (TextView) this.findViewById(R.id.track_title)) != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTimeText;
        if ((currentTimeText = (TextView) this.findViewById(R.id.time_current)) != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }

        if ((view = (ImageView) this.findViewById(R.id.prev)) != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        if ((view = (ImageView) this.findViewById(R.id.next)) != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when a mode is on.
        if ((view = (ImageView) this.findViewById(R.id.indicator_shuffle)) != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        if ((view = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText;
        if ((totalTimeText = (TextView) this.findViewById(R.id.time_total)) != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.LOAD", (Uri) null, this, Audio264686_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264686_playlist.json");
        // The age limit is passed through unchanged. Callers here use one day, or 0 while a track
        // info dialog was open.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Looks the label up on first use and ignores the call if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Receives fetched stream metadata and opens the info sheet. The task and pending item are
     * cleared at once, and the dialog work is posted to the main-thread handler, so the callback
     * may come from another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task first means a later cancel of the progress dialog will not cancel a
        // task that has already finished.
        this.infoLoadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The progress dialog is removed before the info sheet is shown, so the two never
            // appear together.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio264686.this.removeDialog(3);
                    // empty() is compared by identity, so only that shared instance counts as "no
                    // metadata".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // With stream metadata, the song title goes below the item title after a
                        // blank line. For example, "Radio" and "Tune" give "Radio", the line
                        // separator twice, then "Tune". The status block lists online or offline,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status other than 0 shows "online", and 0 shows "offline".
                        trackInfoShoutcast = Audio264686.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + Audio264686.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners})
                                + separator + Audio264686.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners})
                                + separator + Audio264686.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners})
                                + separator + Audio264686.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year here, so those rows are hidden. The
                    // description comes from the playlist item. The scroll resets to the top for a
                    // new track.
                    Audio264686.this.trackInfoArtist = "";
                    Audio264686.this.trackInfoAlbum = "";
                    Audio264686.this.trackInfoYear = "";
                    Audio264686.this.trackInfoDescription = item.description;
                    Audio264686.this.trackInfoScrollY = 0;
                    Audio264686.this.showingTrackInfo = true;
                    Audio264686.this.showDialog(2);
                    Audio264686.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The pause button shows only while the service is playing this list. In every other state the
     * play button shows, so play acts as the resume control.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the paused-state blink of the current time label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the label has been looked up. It stops the blink and forces the label
     * visible, so it never stays hidden midway through a cycle.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the label at "0:00", looking the bar up if onStop had cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Runs in the background over the owner's playlist, bringing cache entries in line with the
     * files on disk and with what the service is playing. It returns whether any entry changed,
     * and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read without a null check in doInBackground, so it must be assigned before the task is
         * executed.
         */
        Audio264686 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                // When verifyFiles is false, the test !(verifyFiles && isFileCached) is always
                // true, so every entry marked available is set unavailable. When it is true, only
                // entries whose file is missing are set unavailable.
                boolean verifyFiles = CachePolicy.isStorageReady();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean playingThis = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row here counts as current.
                    AudioItem currentItem = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                // An entry still marked available loses that mark when its file
                                // cannot be confirmed, and the change is recorded for the redraw.
                                if (cacheItem.available && !(verifyFiles && this.owner.isFileCached(uri))) {
                                    this.owner.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks are
                                // requested without autoplay. Otherwise, a PLAYING or STREAMING
                                // mark on any row other than the service's current track is reset
                                // to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // Clears a playing mark left behind on a track that is no
                                    // longer current.
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set from the live service state:
                            // STREAMING or PLAYING while playing, or PAUSED. A stopped service
                            // leaves the entry as it was.
                            if (playingThis && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected, only the availability check runs, because there
                    // is no current track to compare against.
                    int count = this.owner.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.audioCacheService.contains(uri)
                                    && this.owner.audioCacheService.getItem(uri).available
                                    && !(verifyFiles && this.owner.isFileCached(uri))) {
                                this.owner.audioCacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw. The list is redrawn only when an entry changed
            // and the recycler still exists.
            if (!this.isCancelled() && changed.booleanValue() && this.owner.recycler != null) {
                RecyclerView.Adapter adapter = this.owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list, so a service playing
     * another list leaves these widgets alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The list check runs before any action is looked at, so even error messages from
            // another list are not shown here.
            if (isPlayingCurrentPlaylist()) {
                if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
                    intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant. valueOf throws on null
                    // or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // zeroes the position before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar and buttons and blanks the title, unless the
                        // title is already the "no track" placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing re-syncs the whole bar, which also restarts the once-a-second
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused leaves the position alone, shows the play button and starts the
                        // blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after any state change so they reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter;
                    if ((adapter = recycler.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the "no track" placeholder. A real text is
                    // blanked while the service is stopped, unless the title already shows the
                    // placeholder.
                    String text = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach this branch. The error message replaces the
                    // title, and TRACK_CHANGED triggers nothing.
                    String message = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace ours with the stored modes
     * applied and are handed to the service. A list that could not be loaded is expanded from
     * resources. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService;
            if ("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list the screen had. The new list is attached only when the
                // service had no list or was playing the old one.
                attachToService = Audio264686.this.audioService != null
                        && (Audio264686.this.audioService.getPlaylist() == null
                        || Audio264686.this.audioService.getPlaylist().matches(Audio264686.this.playlist));
                Playlist.RepeatMode repeatMode = Audio264686.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio264686.this.getShuffleMode();
                Playlist loaded;
                if ((loaded = Audio264686_PlaylistManager.getPlaylist()) != null) {
                    // The stored repeat and shuffle modes override whatever the loaded file
                    // carried.
                    Audio264686.this.playlist = loaded;
                    Audio264686.this.playlist.repeatMode = repeatMode;
                    Audio264686.this.playlist.shuffleMode = shuffleMode;
                    Audio264686.this.syncServicePlaylist(Audio264686.this.playlist);
                    Audio264686.this.refreshList();
                    Audio264686.this.updateShuffleIndicator(Audio264686.this.getShuffleMode());
                    Audio264686.this.updateRepeatIndicator(Audio264686.this.getRepeatMode());
                    // The loaded list is saved again, so the saved file carries the modes just
                    // applied.
                    Audio264686.this.savePlaylist();
                    // Passes the new list to the service only when it had none or was playing the
                    // old list, without sending a play action.
                    if (attachToService) {
                        Audio264686.this.audioService.setPlaylist(Audio264686.this.playlist);
                        Audio264686.this.audioService.startIndex = 0;
                    }

                    Audio264686.this.updateSeekBar();
                    if (Audio264686.this.audioService != null && Audio264686.this.isPlayingCurrentPlaylist()
                            && Audio264686.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio264686.this.startBlinking();
                    }
                }
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources. The rebuild
                // arrives later as PLAYLIST_EXPANDED.
                Audio264686.this.expandPlaylist();
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                attachToService = Audio264686.this.audioService != null
                        && (Audio264686.this.audioService.getPlaylist() == null
                        || Audio264686.this.audioService.getPlaylist().matches(Audio264686.this.playlist));
                Playlist.RepeatMode repeatMode = Audio264686.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio264686.this.getShuffleMode();
                Playlist expanded;
                if ((expanded = Audio264686_PlaylistManager.getPlaylist()) != null) {
                    // Same handling as a loaded list, but no save here, because the expand request
                    // asked the manager to save afterwards.
                    Audio264686.this.playlist = expanded;
                    Audio264686.this.playlist.repeatMode = repeatMode;
                    Audio264686.this.playlist.shuffleMode = shuffleMode;
                    Audio264686.this.syncServicePlaylist(Audio264686.this.playlist);
                    Audio264686.this.refreshList();
                    Audio264686.this.updateShuffleIndicator(Audio264686.this.getShuffleMode());
                    Audio264686.this.updateRepeatIndicator(Audio264686.this.getRepeatMode());
                    if (attachToService) {
                        Audio264686.this.audioService.setPlaylist(Audio264686.this.playlist);
                        Audio264686.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops once an expansion has been reported.
                Audio264686.this.stopRefreshAnimation();
            } else if (!"com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner. Other statuses are ignored.
                String status;
                if ((status = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio264686.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Gives "audio_event": the lowercased type name plus "_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio264686_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is still saved with the
     * instance state and compared in the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the shared resolver, with the "material" key, whether a parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Looks the label up on first use. The blink and stopBlinking only act once this lookup has
     * happened.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and to save it
        // afterwards. A shell playlist carrying the key, source, modes and class name goes through
        // the manager's static holder, while the array ids go in the intent. The result arrives as
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio264686_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        (expander = new Playlist.PlaylistExpander(this)).key = "Audio264686/playlist_746507_245788_264686";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        // The shell must be in the static holder before startService, because the manager reads it
        // from there rather than from the intent.
        Audio264686_PlaylistManager.setPlaylist(expander.build());
        // The resource ids are the same four arrays onCreate uses, so expanding yields the same
        // tracks as a direct build.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264686_track_files);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264686_track_titles);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264686_track_descriptions);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264686_track_types);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264686_playlist.json");
        // With this flag set, the receiver does not save again after PLAYLIST_EXPANDED.
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records
     * progressPending so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view when present, and always clears progressPending so
     * a recreated menu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the row saved as "listIndex", or row 0. On a fresh launch with the service
     * connected, it applies the same autoplay rule as onServiceConnected.
     */
    private void refreshList() {
        if (this.recycler != null) {
            // The activity serves as the click and context listeners, and the row layout is
            // specific to this screen.
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264686));
            } else {
                PlaylistAdapter adapter;
                if ((adapter = (PlaylistAdapter) this.recycler.getAdapter()) != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The activity's own preferences are the same file that savePlaylistState writes
            // "listIndex" to.
            SharedPreferences preferences;
            if ((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplays track 0 when the service is stopped, or paused on a different list, then
            // clears pendingRefresh so this happens at most once.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the mode on our playlist and on the service's, shuffles when turning shuffle on,
     * redraws the indicator and stores the mode under "PLAYLIST_MODE". A non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist current;
        if ((current = this.playlist) != null) {
            current.shuffleMode = mode;
            // Turning shuffle on reorders our list at once. Turning it off only changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                current.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's list is shuffled separately only when isEqualTo does not report it equal
        // to ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isEqualTo(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value immediately after
        // this call.
        SharedPreferences preferences;
        if ((preferences = this.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = preferences.edit()) != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sequential mode restores the shuffle icon with the inactive tint. Shuffle mode only changes
     * the tint to the primary color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button;
        if ((button = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle mode changes only the tint, to the primary color, and keeps whatever
                // icon is set.
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon with the
     * primary tint. ALL_TRACKS uses the repeat icon with the primary tint. Any other value is
     * drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view;
        if ((view = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the service and our playlist, redraws the indicator and stores the mode
     * under "REPEAT_MODE", so getRepeatMode returns it at once. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences;
        if ((preferences = this.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = preferences.edit()) != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Ignores null or empty messages. Otherwise it reuses one toast, created empty on first use,
     * and shows the new text on it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and short duration, and every later message is
            // set on it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service. If the service holds a different list that does
     * not match the new one, nothing is changed and the service keeps playing its own list.
     * Otherwise, the service's current track position is carried over to the new list, its
     * playback state is copied, and the new list is installed with start index 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist;
            if ((servicePlaylist = this.audioService.getPlaylist()) != null) {
                // When the service already holds our current list, the index needs no carrying
                // over; only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service list that does not match the new one belongs to some other screen,
                    // so it is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only while it still points at the
                    // service's current item. If not, the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service list's index 3 no longer holds the current item,
                    // and the item is found at 5 in the new list, so the new list's index becomes
                    // 5.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current;
                        if ((current = this.audioService.getCurrentItem()) != null) {
                            // The item is searched for with indexOf first and then by URI. No
                            // current item, or no match at all, leaves -1, which the isValidIndex
                            // check below skips.
                            if ((index = newPlaylist.indexOf(current)) == -1) {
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

                // The new list inherits the service's playback state, so savePlaylistState stores
                // the right state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // When the service held no list, the new list is installed directly with no index
            // carried over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when none is stored. valueOf throws if the stored
     * name is not a RepeatMode constant. The fallbacks below run only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences;
        if ((preferences = this.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", Context.MODE_PRIVATE)) != null) {
            // The stored name is the one setRepeatMode wrote with mode.name().
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Without preferences, the mode comes from the playlist, then from the service, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default,
     * then the playlist, the service, and SEQUENTIAL in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences;
        if ((preferences = this.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", Context.MODE_PRIVATE)) != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex". With a playlist, it also saves the
     * playback state name and the current index. The write is synchronous.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences;
            if ((preferences = this.getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor;
                if ((editor = preferences.edit()) != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Playback state and current track are saved only when a playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its list matches ours. The player widgets,
     * seeking, and prev and next forwarding all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
}
