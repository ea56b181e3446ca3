/*
 * Implements a music player screen that shows a track list and controls playback through a bound
 * AudioService. The list comes from one of two places: it is built straight from resource arrays,
 * or Audio264680_PlaylistManager loads or expands it and reports back by broadcast. Playback is
 * driven by action intents sent to the service, which is also bound so the activity can read its
 * position, state and its own copy of the playlist. The connection callback, syncPlaylist and
 * PlaylistManagerReceiver each reconcile the activity's playlist with the service's through
 * matches and isEqualTo checks, so a track that is already playing survives a reload. Receivers
 * registered in onStart and removed in onStop carry playback and playlist events back to the seek
 * bar, buttons and list, while shuffle and repeat modes persist in shared preferences and are
 * reread on each use.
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

public class Audio264680 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean sEnabled = true;
    /**
     * One resolver instance is shared by every instance of this activity and is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Holds the toolbar background colour from onToolbarSwatchReady when that colour is not -1,
     * and is painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText" so the title
     * survives recreation, and the service receiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * Comes from the binder in playlistConnection. It stays null until the first connection and is
     * nulled again in onDestroy, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are written only by cacheConnection. Every cache action below
     * checks cacheService for null and, where it can, starts AudioCacheService with an intent
     * instead.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so a pass started for one visible period never reports into
     * the next.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of track-info dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are the content of dialog 2. setStreamTrackInfo or the
     * TrackInfoCallback fills them, and they go through the saved-state bundle so the dialog can
     * be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before showDialog(3), read when that
     * dialog is prepared, cleared when the fetch finishes, fails or is cancelled, and saved as
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or tag-reading task. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the metadata fetch callback and read by hasNewHtml. Declaring it volatile makes
     * a write on one thread visible to a later read on another. It is persisted under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. That
     * decides whether the list goes through the playlist manager, whether onStop saves it and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation, when there is no saved state. The first of onServiceConnected
     * or refreshList that sees both a playlist and the service consumes it, so at most one
     * automatic start of track 0 happens.
     */
    private boolean startProgressPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before the menu is created or when refresh was removed
     * from the menu, and showRefreshButton then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can replay it. It is also carried through saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
     * saved state uses it to decide whether to capture the scroll position.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own list. When the service already holds a matching list it is replaced by
     * the service's object, so both sides then share one current index and state.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheServiceHolder cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks AppInfoHelper for the app-name resource id. That id builds the
     * fallback share text when no track text is available.
     */
    int siteId = -1;
    /**
     * The pair pendingRequestCode and pendingItemIndex carries a sound action (1 ringtone, 2
     * notification, 3 alarm) and its list position across the settings screen and the permission
     * dialogs. -1 in both means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so quick taps on the mode buttons replace the text
     * instead of queueing many toasts.
     */
    private Toast toast = null;
    /**
     * applyTheme overwrites both colours. Controls and "on" mode indicators use primaryColor;
     * "off" indicators use secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceStarted
     * is true once a bind has been requested, so onStart and playTrack do not bind a second time
     * while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These flags gate which long-press menu entries are added and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and tied to the looper of the constructing thread. Posts through
     * it move dialog work out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service, so the service object is read
            // through serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing right after binding shows the position, duration and title of whatever
            // the service is already doing.
            updateSeekBar();

            // A paused service is shown by blinking the elapsed time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation runs in three cases. If the service holds a non-empty list that
            // matches ours, the activity adopts the service's object. If the service list is null
            // or empty, ours is handed over. If the service list is non-empty but does not match,
            // the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Continue with the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        // Resetting startIndex and turning auto-play off means this handover never
                        // starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives our list, again without
                    // auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh creation, track 0 starts when the service is stopped, or when it is
                // paused on a list that does not match ours. Because && binds tighter than ||, the
                // test reads stopped || (paused && !matches). A service paused on our own list
                // therefore stays paused.
                if (startProgressPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist)) {
                        playTrack(0);
                    }
                    // The flag is cleared whether or not playback started, so refreshList will not
                    // try again.
                    startProgressPending = false;
                }
            }
            // The indicators are rebuilt from the stored preferences, not from the service's list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached through the same binder-reference pattern as the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service for the cache file named for this activity once the
            // connection exists.
            cacheService.requestCache("Audio264680_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the binding, so nothing reads cache state from a service that
            // is gone.
            cacheState = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible and then inverts it. Starting from false, the
     * first tick hides the time, the second shows it, and so on. The tick timing belongs to
     * BlinkHandler.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks once per second. Each run reschedules itself only while the service reports playing,
     * so after a pause or stop the chain ends and updateSeekBar must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The text then shows "0:00" instead of
                    // a formatted negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the tick to that view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. A title is followed by the present parts of artist,
     * album and year, in that order and comma-separated in parentheses. For example, title "Song",
     * empty artist, album "A" and year "1999" give "Song (A, 1999)". A downloadable item then gets
     * a space and its uri added. The label always passes through the listening_to format, even
     * when it is empty.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                // The uri is appended only for downloadable items, so a listener can follow the
                // link from the shared text.
                if (item.isDownloadable()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // With no title the uri is the whole label, and an absent uri gives an empty
                // label.
                label = item.uri;
                if (label == null || label.length() == 0) {
                    label = "";
                } else {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of the sound flow. The code and position are stored first. If
     * WRITE_EXTERNAL_STORAGE is missing, it either explains and asks or asks at once, and the
     * answer arrives in onRequestPermissionsResult under the same code. If the permission is
     * already held, codes 1, 2 and 3 go straight to setAsSound.
     */
    private void handleStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier refusal, so the rationale dialog
            // appears before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set from requestCode at the top,
                                        // so the system prompt reports back under the code the
                                        // user chose.
                                        ActivityCompat.requestPermissions(Audio264680.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // On the first request, or after "don't ask again", the system prompt (or its
                // silent denial) is used directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any other code falls through without action, but the pending state is still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, forwarding maxAge in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.LOAD",
                null, this, Audio264680_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
                "Audio264680_playlist.json");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title becomes the item
     * title, a blank line and the stream's song title, and the status block lists online/offline
     * (status non-zero counts as online), current and unique listeners, peak, maximum and bitrate
     * on separate lines. Without metadata only title and description are set. Artist, album and
     * year are always blanked for streams.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // metadata is compared by identity with the object returned by empty(), the same object
        // passed in when the fetch is skipped.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // An empty song title leaves just the item title, so no trailing blank lines appear.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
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
     * Called from fetch callbacks. It clears the task state at once, then posts the dialog work to
     * handler so dismissing the progress dialog and showing dialog 2 happen on the handler's
     * thread in that order.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    // A new item always opens with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive colour. SHUFFLE only
     * switches to the active colour and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both lists and stores it. Shuffle mode also reorders. The service's list
     * is reshuffled only when isEqualTo says it is not our list, so a list the two sides share is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String onText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different list, or none, so its list is handled separately.
        Playlist ap = audioService != null ? audioService.getPlaylist() : null;

        if (ap != null) {
            ap.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !ap.isEqualTo(playlist))) {
                ap.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // This preference file is shared by name, so loadShuffleMode and loadRepeatMode read the
        // value written here. commit writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu calls pass null, so only the tap on the shuffle indicator produces a toast.
        if (onText != null && onText.length() > 0) {
            showToast(onText);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the inactive colour. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor, which is applied
     * last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(Audio264680.this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is pushed to the service through its setter and copied onto
     * our playlist, then stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String onText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (onText != null && onText.length() > 0) {
            showToast(onText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds our list. Example: if the
     * service is playing another screen's list, playing is true but ourPlaylist is false, so play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ourPlaylist = playing && isPlayingOurPlaylist();
        // The button references are looked up lazily, because the controls come from a ViewStub
        // inflated in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ourPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // True unless the uri is the one whose status page last failed.
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the sound flow when system-settings write access is missing. OK opens the
     * platform's write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there with the stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the playlist to the service, keeping the service's current track where possible.
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds our current list, the index search is skipped and
                // only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that does not match the new one belongs to something else, so
                    // the service is not touched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the new list is searched for that item, first by object through
                    // indexOf and then by uri. Example: with index -1 and the current item found
                    // by uri at position 2, the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that the new list does not accept, such as -1 when the track is
                    // absent, leaves the list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the list draw the playing or paused row
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset here, but auto-play is not touched in this method.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored. Otherwise the shared toast gets the new text and is shown
     * again.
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
     * A color of -1 means the text colour is taken from the toolbar theme; any other value is used
     * as given. secondaryColor starts equal to primaryColor and becomes the theme's inactive shade
     * when a toolbar theme exists. Play, pause, prev, next, title and time texts are then tinted
     * primary, and both mode indicators are tinted secondary.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // Without a toolbar theme, secondaryColor stays equal to primaryColor, so "on" and "off"
        // indicators look the same.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of the sound flow, run only after both permission steps succeed. It refuses when
     * external storage is not mounted, the position is invalid, the item is a live stream, or a
     * ringtone is asked for on a device without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type, and reports back by broadcast.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused for all three sound
                    // types.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use, because the controls are inflated from a stub.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves our list's cursor to position, then, if the adapter has an item there and the service
     * is bound, hands the list over without auto-play and sends the play action with the index. If
     * the service is not bound, nothing plays; the bind itself is started in onStart.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar, which writes the title
            // only when titleView is null, show the new track's text.
            titleView = null;

            // The play intent doubles as the bind intent when no connection exists yet. The
            // connection's callback then refreshes the UI; otherwise the refresh happens here.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds the analytics event name from the activity type; the result here is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. setAsSound is only called with
     * those three, and any other value throws.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * statusText is stored before the view is touched, so the text is saved even when the title
     * view has not been found.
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
     * Builds an empty playlist holder with this screen's key, the stored modes and this class
     * name, and registers it as the manager's current playlist before sending EXPAND. The intent
     * carries the four resource-array ids and the JSON file name, and asks for a save afterwards.
     * The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh progress stays up until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio264680_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.key = "Audio264680/playlist_746507_245788_264680";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = loadShuffleMode();
        exp.repeatMode = loadRepeatMode();
        exp.className = getClass().getName();
        // The manager expands into this holder, so it must be registered before the intent is
        // sent.
        Audio264680_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264680_track_files);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264680_track_titles);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264680_track_descriptions);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264680_track_types);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
                "Audio264680_playlist.json");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the "listIndex" position that savePreferences stored. If the fresh-start flag is still set
     * and the service is bound, it makes the same one-time auto-start decision as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264680));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startProgressPending && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start track 0 if the service is stopped, or
                // if it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                startProgressPending = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a constant. The fallback to our list, the service, then OFF
     * runs only if mode is still null, which here only happens when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ralneto.laguqosidahmodernoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same pattern for "PLAYLIST_MODE", with SEQUENTIAL as the default and the same exception for
     * an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ralneto.laguqosidahmodernoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it, plus the playback
     * state and current index of our list. Nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the stored
            // position falls back to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service is bound and its list matches ours. It does not look at whether
     * anything is actually playing.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Marshmallow) the write-settings right comes with install, so only newer
     * platforms ask the system.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * After stopping the ticks the time is forced visible, because a stop between ticks could
     * otherwise leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE blocks the
     * ringtone entry and action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu is not built yet, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any request still waiting for the menu.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again on every call, because onStop nulls it. The bar is enabled only
     * while the service holds our list. Its max and both time labels come from the service, with
     * -1 shown as "0:00", and the per-second ticker starts only while playing. Any other list
     * leaves the bar disabled and the labels untouched.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar works in the service's own duration units, and the position
                    // values use the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service still holds our
                // list. Programmatic setProgress calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The button state is refreshed from the service's real playing flag each time the
                // bar is rebound.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers our list as the manager's current playlist and asks it to save it to the JSON
     * file. PLAYLIST_SAVED comes back but needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.SAVE",
                null,
                this,
                Audio264680_PlaylistManager.class);
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
                "Audio264680_playlist.json");
        Audio264680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both indicators follow the stored preferences, which every mode change writes before it
     * updates the UI.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions, such as the RecyclerView's no-position value -1, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row, so onContextItemSelected
     * can recover both. Track info appears only for a real item; the ringtone entry needs both the
     * flag and telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared resolver with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * sound action is pending, the storage-permission step continues with it; if not, the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our list to the service and resumes from the list's current index, which
            // defaults to 0 with no list. Auto-play is not changed here.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds our list, prev and next go to the service. Otherwise
                // only our list's cursor moves and the rows are redrawn, so no playback starts.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle indicator toggles from the stored mode, not from the list, so it
                // stays in step with the menu checkmarks.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * The item id is the row position set when the menu was built. -1 hands the item to the
     * superclass, and an unknown group returns the superclass result at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;

                // Group 16 pauses the service, and group 17 stops it, only when it holds our list
                // and the row is the current track. Either way the item counts as consumed.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;

                // Group 18 rewinds the row's stored progress to 0. For the current track of our
                // list in the service, it also seeks the player to 0. The list redraws only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Groups 1 to 3 start the sound flow. Without write-settings access the settings
                // screen comes first; with it, the flow goes straight to the storage-permission
                // step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    consumed = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    consumed = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    consumed = true;
                    break;

                // Group 4 shares the formatted track label as plain text through the system share
                // chooser. An empty label falls back to the app name.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                String text = formatTrackLabel(audio);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppInfoHelper.getAppName(this, siteId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;

                // Group 6 stores the row's item and shows progress dialog 3. Preparing that dialog
                // is what starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            audio.trackType.isLiveStream();
                            pendingItem = audio;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;

                // Group 11 downloads the row with auto-play; the fallback intent carries AUTOPLAY
                // true, matching the last argument of the direct call. Group 12 does the same with
                // false. Both skip live streams and items that are not downloadable.
                case 11:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null &&
                                audio.isDownloadable() &&
                                !audio.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null &&
                                audio.isDownloadable() &&
                                !audio.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Group 13 cancels a download, and only through a bound cache service; there is no
                // intent fallback.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                cacheService.cancelDownload(audio.uri);
                            }
                        }
                    }
                    consumed = true;
                    break;

                // Group 19 deletes the cached file, through the bound service or else with a
                // DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the layout through setContentView(), so the views below can be
        // found.
        super.onCreate(savedInstanceState);

        boolean startGettingTrackInfo = false;

        setToolbarTitle(R.string.Audio264680_activity_title);

        // The controls live in a stub. If inflating it yields nothing, the stub is hidden so no
        // empty space remains.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        // recycler is used without a null check here and in several handlers, so the layout must
        // provide this id.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (siteId == -1) {
            siteId = AppInfoHelper.getAppNameResId(this);
        }

        // Restores the track-info dialog state and the menu flags, and puts the last title back
        // into the view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress or an open dialog means the dialog must be rebuilt. In that case
            // the playlist load below is asked for a maximum age of 0.
            startGettingTrackInfo = pendingItem != null ? true : showingTrackInfo;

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start (no saved state) may auto-play track 0 later.
        startProgressPending = savedInstanceState == null;

        // If the manager is already loading or expanding, no new request is sent. The existing one
        // reports through the receiver registered in onStart.
        boolean loaded = Audio264680_PlaylistManager.isLoadingOrExpanding(this);

        if (!loaded) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264680_track_types,
                    R.array.Audio264680_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours. The load is requested with that age limit, or with 0
                // while track info must be restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || startGettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);

            } else {
                // A list that needs no expanding is built at once from the four resource arrays
                // with the stored modes and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio264680/playlist_746507_245788_264680";
                Playlist.PlaylistExpander tracks = builder.withResources(
                        this,
                        R.array.Audio264680_track_files,
                        R.array.Audio264680_track_titles,
                        R.array.Audio264680_track_descriptions,
                        R.array.Audio264680_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start recomputes
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264680_track_types,
                        R.array.Audio264680_track_files);
                needRefresh = playlistExpandable;
            }

            // Progress is shown for an expansion that is still running.
            if (Audio264680_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // Starts with the toolbar theme's text colour; onToolbarSwatchReady may repaint with a
        // swatch colour later.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress spinner. Both are created once by
     * the managed-dialog framework and reused until removeDialog, and onPrepareDialog refills them
     * before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Closing by OK or by cancel both clear the flag, so the dialog is
                                // not rebuilt after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the spinner cancels the fetch and removes the dialog. This
                        // happens only if a task is running; otherwise the dialog is just
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // showShareAction decides whether share is kept as a toolbar icon or removed from the
        // menu.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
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

        // Refresh stays in the menu only when the playlist can be expanded. A progress request
        // made before the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels any fetch and drops the pending item and the service
        // reference, so later callbacks find no service.
        super.onDestroy();
        // The blinker posts to the main thread until it is stopped.
        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, then rebuilds the list from the
                // resource arrays through the manager.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The three repeat entries act only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            case R.id.share: {
                String text = "";
                // Share prefers the service's now-playing text, ignoring the no_track placeholder,
                // and adds the current item's uri when it is downloadable. Without a track in the
                // service it uses our list's current item, and with neither it uses the app name.
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, siteId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle entries change the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll position and track current for the next
        // refreshList.
        savePreferences();
        retainedInstance = false;
    }

    /**
     * The framework calls this before each showDialog display. Dialog 2 is filled from the
     * trackInfo fields, and each section is shown only when its text is non-empty. Preparing
     * dialog 3 starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title is replaced with the track_has_no_title string; the section
                    // itself is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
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

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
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

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; before that the view has no height to scroll into. Only the
                        // description section restores the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch status metadata by uri unless hasNewHtml rejects the uri. In
                // that case the dialog opens straight away with empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask requestTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String response, int code) {
                                // Remember a stream whose status page could not be read.
                                if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP_STATUS) {
                                    // A bad page marks this stream's uri as bad. The next
                                    // request for it skips the fetch, because hasNewHtml is false,
                                    // and shows the dialog with empty metadata.
                                    lastBadHtml = response;
                                }
                                // The progress dialog gives way to the error toast.
                                trackInfoTask = null;
                                pendingItem = null;
                                handler.post(new Audio264680ErrorRunnable(Audio264680.this));
                            }
                        });
                        // The task is stored before execute, so a cancel of the progress dialog
                        // can reach it.
                        trackInfoTask = requestTask;
                        requestTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Files are read for tags. Assets open through the asset manager and other
                    // uris go to FileInfoTask, and both report through the same callback.
                    pendingItem = item;

                    TrackInfoCallback callBack = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Unreadable tags (null) leave the fields blank.
                            String title = info != null ? info.title : "";
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // When the tags give no title, the list's own title is used. For
                            // example, a null info gives "" and then item.title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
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
                        AssetMetadataTask taskData = new AssetMetadataTask(callBack);
                        trackInfoTask = taskData;

                        try {
                            String uri = item.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Folder "audio" with
                            // uri "a.mp3" opens "audio/a.mp3"; a null or empty folder opens
                            // "a.mp3".
                            String path = directory != null && !"".equals(directory) ? directory + "/" + uri : uri;
                            taskData.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the task is dropped and the spinner
                            // is replaced by an error toast. Both are posted so they run after
                            // this prepare call returns.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio264680.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callBack);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, such as after a cancel, the spinner is removed instead of
                // waiting for a fetch that never starts.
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
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On a grant, the sound is set for the stored row; on a refusal, nothing happens. Pending
     * state is cleared after every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED expands again, and SAVED reloads the file with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio264680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so the fetch restarts in onCreate after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is showing. Otherwise the last stored
        // value is reused, and it is written only inside this branch.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on every start.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and the
        // player-type extra travel in the bind intent. serviceStarted blocks a second bind until
        // onStop resets it.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is rebuilt because onStop nulled it. With no service yet, the bar is
        // disabled until the connection refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when leaving the screen, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio264680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens when bound or while the bind is pending. Both flags are reset so
        // onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are found again on the next start, and refresh
        // progress is collapsed because the playlist receiver is gone.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background swatch, so the controls keep their colour. The text colour always
        // goes to applyTheme, where -1 again means "use the theme".
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handleServicePlaylist is worked out before playlist is replaced, so it compares
                // the service with the old list. A service with no list, or one matching the old
                // list, then receives the new one.
                boolean handleServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored modes override those in the loaded file, so the user's latest choice
                // wins.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist pendingPlaylist = Audio264680_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncPlaylist runs before the UI refresh so the new list already carries the
                    // service's index and state when drawn. The list is then saved back and the
                    // seek bar rebound.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (handleServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on our list makes the time blink again after the reload.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but an expanded list is not saved here, because
                // expandPlaylist asked the manager to save it already.
                boolean handleServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist pendingPlaylist = Audio264680_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (handleServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has finished, so refresh progress is collapsed even when no list came
                // back.
                hideRefreshButton();
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by ending refresh progress.
                // PlaylistStatus.valueOf throws for a status name that is not a constant.
                String status = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds our list, so another screen's
            // playback never changes these controls.
            if (isPlayingOurPlaylist()) {
                if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
                    intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00 before any position arrives.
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
                        // Stopped resets the bar and shows play. A real title is cleared, while
                        // the no_track placeholder is kept.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the new duration and
                            // restarts the per-second ticker.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the playing or paused marker moves.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra(
                                "com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. A real title arriving while the
                    // service is stopped and a title is shown is replaced by empty text.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         * All reads of the activity's fields and services happen on the task's worker thread.
         */
        Audio264680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {

                // keepInCache requires ready storage. When it is false, every cached entry marked
                // available is switched off.
                boolean keepInCache = CachePolicy.isStorageReady();
                boolean prefetch = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceOwnsPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // counts as the current item.
                    AudioItem currentItem = serviceOwnsPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean itemIsCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry stays available only while storage is ready and its
                                // file exists. For example, a deleted file turns available off and
                                // marks the list as changed.
                                if (cacheItem.available && !(keepInCache && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that are not downloadable.
                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceOwnsPlaylist || !itemIsCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves its state
                            // unchanged.
                            if (serviceOwnsPlaylist && itemIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only availability is corrected; no play states change.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).available
                                    && !(keepInCache && activity.cachedFileExists(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The primitive is boxed to Boolean for onPostExecute, which unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. Rows are redrawn only when something changed and the task
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
