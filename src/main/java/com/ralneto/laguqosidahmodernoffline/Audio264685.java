/*
 * Runs a playlist screen for a bound audio playback service. It builds or loads a playlist, hands
 * it to the service, and mirrors the service's state in the play and pause buttons, the seek bar
 * and the time and title labels. It also offers per-track actions: setting a track as ringtone,
 * notification or alarm sound, sharing, caching, and showing track details. On start it binds the
 * playback service and registers receivers for service state, ringtone results and playlist
 * manager events; on stop it saves an expandable playlist, unbinds and unregisters them. Playlists
 * come either straight from array resources or, when expandable, from the playlist manager
 * service, whose LOADED and EXPANDED broadcasts replace the playlist field and resync the service.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both this screen's
 * playlist and the service's.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio264685 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
  private static boolean initialized = true;
  /**
   * One resolver shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
  /**
   * Set by onToolbarSwatchReady when a swatch colour arrives, and used there as the background of
   * the music controls.
   */
  private int toolbarSwatchColor;
  /**
   * Last text given to setTrackTitleText, recorded even when the title view is missing. It is
   * saved in instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
   * the no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * Filled by playerConnection when the bound service connects, and nulled in onDestroy; nearly
   * every caller checks it for null, because the binding is asynchronous and the field is empty
   * until the first connection.
   */
  private AudioService audioService;
  private AudioServiceReceiver stateReceiver;
  private boolean cacheBound;
  /**
   * While this is null, the cache actions in onContextItemSelected fall back to starting the cache
   * service with an explicit intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop; its doInBackground reads this activity's playlist and
   * services through its own activity field.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * True when the track resources describe an expandable playlist. It decides whether onCreate
   * loads through the playlist manager or builds the playlist directly, and whether onStop saves
   * and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh create with no saved state. Whichever of the service connection or
   * refreshPlaylistView first sees both a playlist and a service may start track 0, then clears it
   * so this happens once.
   */
  private boolean needsInitialSync;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Found in onCreateOptionsMenu only when the refresh action is wanted; null before the menu
   * exists, or when the item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress that arrived before the menu item existed;
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean showRefreshProgress;
  private boolean needRefreshAction;
  private Playlist playlist;
  private CacheServiceHolder cacheMonitor;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Together with pendingTrackIndex, these park a set-as-sound request across the write-settings
   * screen and the storage permission dialog; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast so that a new message replaces the visible one instead of
   * queueing behind it.
   */
  private Toast toast = null;

  /**
   * Shows details for a live stream once its metadata lookup ends, or at once with
   * StreamMetadata.empty() when no lookup is made. It clears the running-task fields first, then
   * does the dialog work on the activity's handler.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata result) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // Dialog 3 is the progress dialog. removeDialog drops the managed instance, so the next
          // showDialog(3) builds it afresh through onCreateDialog.
          Audio264685.this.removeDialog(3);
          String lineSep = System.getProperty("line.separator");
          // The comparison is by identity: only the shared empty() instance counts as "no
          // metadata". Any other result is read for its song title and listener figures.
          if (result != null && result != StreamMetadata.empty()) {
            // With item title "Radio" and song title "Song", the title becomes "Radio", two line
            // separators, then "Song". With an empty song title, only the item title is used.
            if (result.getSongTitle().length() > 0)
              Audio264685.this.trackInfoTitle = (item.title + lineSep + lineSep + result.getSongTitle());
            else Audio264685.this.trackInfoTitle = item.title;
            // Builds the stream status block: online or offline by a non-zero status, then current
            // and unique listeners, peak, maximum and bitrate, each on its own line through the
            // formatted string resources.
            Audio264685.this.trackInfoShoutcast = (
              (result.status != 0 ?
              Audio264685.this.getString(R.string.metadata_status_online) :
                Audio264685.this.getString(R.string.metadata_status_offline)) +
              lineSep + 
              Audio264685.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + 
              lineSep + 
              Audio264685.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + 
              lineSep + 
              Audio264685.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + 
              lineSep + 
              Audio264685.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
          }
          else {
            Audio264685.this.trackInfoTitle = item.title;
            Audio264685.this.trackInfoShoutcast = "";
          }
          // Stream metadata carries no artist, album or year. Empty strings make onPrepareDialog
          // hide those sections of dialog 2.
          Audio264685.this.trackInfoArtist = "";
          Audio264685.this.trackInfoAlbum = "";
          Audio264685.this.trackInfoYear = "";
          Audio264685.this.trackInfoDescription = item.description;
          Audio264685.this.trackInfoScrollY = 0;
          Audio264685.this.showingTrackInfo = true;
          // showDialog(2) leads to onPrepareDialog, which copies the trackInfo fields into the
          // views, so the fields must all be set before this call.
          Audio264685.this.showDialog(2);
          Audio264685.this.isNewErrorHtml(item.uri);
        }
      });
  }

  /**
   * Scroll offset of the description area in dialog 2. It is saved while the dialog is showing and
   * applied after the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by the lookup callbacks, copied into dialog 2 by
   * onPrepareDialog, and saved and restored with instance state so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being looked up. It is non-null from the context menu choice until
   * a lookup callback or cancellation clears it, and is saved as a parcelable so a restored
   * activity can redo the lookup.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
   * each completion path sets it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The stream lookup's error callback writes this, so it is volatile to make the write visible to
   * the UI thread. isNewErrorHtml compares a stream address against it, and an equal value skips
   * the network lookup.
   */
  volatile String lastErrorHtml;
  /**
   * True while dialog 2 should be on screen. Its OK and cancel handlers clear it. After recreation
   * it makes onCreate request the playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * -1 means unset. onCreate stores the result of AppInfoHelper.getAppNameResId here, and the
   * share paths pass it to AppInfoHelper.getAppName for the fallback text.
   */
  int defaultColor = -1;
  /**
   * Starting tint values. applyToolbarColors replaces both from the theme or from the toolbar
   * swatch; shuffle and repeat icons use activeColor when on and inactiveColor when off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding becomes true when bindService is called, and serviceBound when the connection
   * arrives. onStart binds only when both are false; onStop unbinds when either is true, then
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the context menu entries and the share action. Each starts true and is never
   * changed here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped by each blinker tick. It decides whether the next tick shows or hides the current-time
   * label.
   */
  private boolean blinkVisible = false;
  /**
   * Inflated when dialog 2 is created and reused by onPrepareDialog and onSaveInstanceState. It is
   * null until dialog 2 has been created once.
   */
  private View trackInfoView;
  /**
   * Created with the activity, so posted runnables run on the thread that built the activity. The
   * lookup callbacks use it to reach the views.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded in onCreate from the default display.
   */
  private int displayRotation = -1;

  /**
   * Connection to the playback service. On connect it adopts the service, reconciles the two
   * playlists and may start the first track; on disconnect it only clears serviceBound.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder exposes the service through serviceRef. serviceBound is true from here
      // until a disconnect or the unbind in onStop.
      Audio264685.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio264685.this.serviceBound = true;
      // refreshPlaybackUi depends on audioService, so it runs only after the field is set; before
      // the connection it leaves the seek bar disabled.
      Audio264685.this.refreshPlaybackUi();
      // A service that is already paused when the screen attaches gets the same blinking time
      // label that a Paused broadcast would start.
      if (Audio264685.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (Audio264685.this.titleBlinker != null) {
          Audio264685.this.titleBlinker.start();
        }
      }
      // When the service holds no tracks, it takes this screen's playlist but is told not to
      // autoplay, so binding alone never starts sound.
      if ((Audio264685.this.playlist != null) && (Audio264685.this.audioService != null)) {
        Playlist servicePlaylist = Audio264685.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          Audio264685.this.audioService.setPlaylist(Audio264685.this.playlist);
          Audio264685.this.audioService.startIndex = 0;
          Audio264685.this.audioService.setAutoPlay(false);
        } else if (Audio264685.this.playlist.matches(servicePlaylist)) {
          // When the service already holds a matching playlist, the screen adopts the service's
          // instance so that both share one current index and playback state, and the adapter is
          // switched to that same object.
          Audio264685.this.playlist = servicePlaylist;
          Audio264685.this.audioService.startIndex = 0;
          Audio264685.this.audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)Audio264685.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // Example: on a fresh launch with the service stopped, track 0 is started. With the
        // service paused on a different playlist, track 0 also starts. With it paused on this same
        // playlist, nothing starts, but the flag is still cleared.
        if (Audio264685.this.needsInitialSync) {
          if ((Audio264685.this.audioService.isStopped()) || ((Audio264685.this.audioService.isPaused()) && (!Audio264685.this.playlist.matches(servicePlaylist))))
            Audio264685.this.playTrackAt(0);
          Audio264685.this.needsInitialSync = false;
        }
      }
      // Icons are repainted from the saved preferences, because applyToolbarColors drew both
      // indicators as inactive.
      Audio264685.this.updateShuffleIcon(Audio264685.this.getPlaylistMode());
      Audio264685.this.updateRepeatIcon(Audio264685.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio264685.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service's binder exposes it through serviceRef, as with the playback service.
      Audio264685.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio264685.this.cacheBound = true;
      // Asks the cache service to work from this screen's own cache data file.
      Audio264685.this.audioCacheService.requestCache("Audio264685_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Dropping the monitor here means nothing is left holding the lost cache service.
      Audio264685.this.cacheBound = false;
      Audio264685.this.cacheMonitor = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      // The first tick hides the label (blinkVisible starts false), the next shows it, and so on.
      // A missing label is simply skipped.
      if (Audio264685.this.currentTimeView != null) {
        if (Audio264685.this.blinkVisible)
          Audio264685.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio264685.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio264685.this.blinkVisible = (!Audio264685.this.blinkVisible);
      }
    }
  });

  /**
   * Moves the seek bar and current-time label to the service's position, then re-posts itself one
   * second later while the service is playing. The chain ends on the first tick that finds
   * playback not running.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio264685.this.audioService != null) {
        if (Audio264685.this.seekBar != null) {
          int pos = Audio264685.this.audioService.getPosition();
          // A position of -1 means the service has none; the label then reads 0:00.
          if (pos != -1) {
            Audio264685.this.seekBar.setProgress(pos);
            Audio264685.this.setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            Audio264685.this.seekBar.setProgress(pos);
            Audio264685.this.setCurrentTimeText("0:00");
          }
          if (Audio264685.this.audioService.isPlaying())
            Audio264685.this.seekBar.postDelayed(Audio264685.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Formats a track for sharing. The title comes first; a bracketed list of whichever of artist,
   * album and year are non-empty follows, comma-separated; the URI is appended when the item is
   * downloadable. The whole is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      // Without a title, only the URI is used, or nothing at all; the bracket and download steps
      // apply only to titled items.
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Example: title T, artist A, no album, year Y gives "T (A, Y)". With only an album B, it
        // gives "T (B)". With none of the three, it stays "T".
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String detailed = text + " (";
          if (hasArtist) {
            detailed = detailed + artist;
            if (hasAlbum)
              detailed = detailed + ", " + album;
            if (hasYear)
              detailed = detailed + ", " + year;
          } else if (hasAlbum) {
            detailed = detailed + album;
            if (hasYear)
              detailed = detailed + ", " + year;
          } else if (hasYear) {
            detailed = detailed + year;
          }
          text = detailed + ")";
        }
        // A downloadable item gets its URI after a space, so a shared message also carries the
        // address of the file.
        if (item.isDownloadable()) {
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
        else {
          text = "";
        }
      }
    }
    // A null item still produces the listening_to text, with an empty argument.
    return getString(R.string.listening_to, new Object[] { text });
  }

  /**
   * Second step of setting a sound; the write-settings check comes first. The request code and
   * index are parked so the asynchronous permission result can finish the job. When storage
   * permission is already held, the sound is set at once.
   */
  private void startSaveWithPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, a choice dialog explains first. Only its OK button
      // goes on to the system request; Cancel, any other button, or dismissing it clears the
      // pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
            default:
              Audio264685.this.pendingRequestCode = -1;
              Audio264685.this.pendingTrackIndex = -1;
              break;
            // The request reuses the parked code so that onRequestPermissionsResult can tell which
            // sound type was asked for.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio264685.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio264685.this.pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Audio264685.this.pendingRequestCode = -1;
              Audio264685.this.pendingTrackIndex = -1;
              break;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio264685.this.pendingRequestCode = -1;
            Audio264685.this.pendingTrackIndex = -1;
          }
        });
      }
      else {
        // The system dialog's answer arrives in onRequestPermissionsResult under this same code,
        // which maps it to a sound type.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else
    {
      // Request codes map to sound types as getSoundTypeName expects: code 1 gives type 1
      // (ringtone), 2 gives 2 (notification), and 3 gives 4 (alarm). Other codes do nothing.
      switch (requestCode) {
      default:
        break;
      case 1:
        setAsSound(trackIndex, 1);
        break;
      case 2:
        setAsSound(trackIndex, 2);
        break;
      case 3:
        setAsSound(trackIndex, 4);
        break;
      }

      // The request is finished, so the pending fields go back to -1 and a later permission result
      // cannot reuse them.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the greatest age in
   * milliseconds it should accept. The answer comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to playlistReceiver; the latter triggers expandPlaylist.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.LOAD", null, this, Audio264685_PlaylistManager.class);
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264685_playlist.json");
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Tints the shuffle button to match the mode. SHUFFLE only changes the colour to activeColor and
   * keeps the current drawable; SEQUENTIAL and any other value set the shuffle drawable with
   * inactiveColor. A missing view is ignored.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist, reshuffling it when shuffle is turned on,
   * and then to the service's playlist. The service's playlist is reshuffled only when isEqualTo
   * does not report it equal to the local one. The mode is persisted, and a non-empty message is
   * shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean sameOrder = this.playlist != null;
        if (sameOrder) {
          sameOrder = servicePlaylist.isEqualTo(this.playlist);
        }
        if (!sameOrder) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // The mode is saved by name in the same preferences file that getPlaylistMode reads, so it is
    // restored on the next launch. commit writes synchronously.
    SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Shows the repeat mode on its button. OFF and any unknown value show the plain repeat icon in
   * inactiveColor; ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted
   * with activeColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

    }
  }

  /**
   * Sets the repeat mode on the service and on this playlist, updates the icon, and stores the
   * mode name under REPEAT_MODE for getRepeatMode. A non-empty message is toasted; the options
   * menu passes null, so it shows none.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to the cancel listener
   * instead.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Shows the pause button only when playing is true and the service holds this screen's playlist;
   * otherwise it shows play. Both buttons are looked up once and cached in their fields.
   */
  private void updatePlayControls(boolean playing) {
    boolean showPause = false;
    if (playing) {
      showPause = isPlayingPlaylist();
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * Static and given the activity explicitly so that CacheRefreshTask can call it. True only when
   * the cache service is bound, the URI is non-empty, and a file exists at the cache service's
   * path for it.
   */
  private static boolean activityHasCachedFile(Audio264685 activity, String uri) {
    return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && (new File(activity.audioCacheService.getFilePath(uri)).exists());
  }

  /**
   * A null URI gives false. Any other URI gives true unless it equals lastErrorHtml; a null
   * lastErrorHtml therefore always gives true.
   */
  private boolean isNewErrorHtml(String uri)
  {
    boolean isNew = uri != null;
    if (isNew) {
      isNew = !uri.equals(this.lastErrorHtml);
    }
    return isNew;
  }

  /**
   * First step of setting a sound when the app may not write system settings. It parks the
   * request, then OK opens the system write-settings screen; onActivityResult, under request code
   * 50, continues to the storage permission step.
   */
  private void promptWriteSettings(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
        default:
          Audio264685.this.pendingRequestCode = -1;
          Audio264685.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI makes the settings screen open on this app's own entry.
          intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
          Audio264685.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Audio264685.this.pendingRequestCode = -1;
          Audio264685.this.pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Audio264685.this.pendingRequestCode = -1;
        Audio264685.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the current track where possible.
  private void syncPlaylist(Playlist newPlaylist) {
    // Nothing happens until both a service and a new playlist exist. When the service holds no
    // playlist, the new one is handed over directly.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service's playlist differs from the screen's old one, the new playlist is
        // handed over only if it matches the service's (the same tracks). Otherwise the method
        // returns and the service keeps what it is playing.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is kept when it still points at the service's current item.
          // Otherwise the current item is searched for in the new playlist, first as an item and
          // then by URI. Example: service index -1 and the item found at 6 gives 6; an item not
          // found gives -1, and no index is set.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist copies the service's playback state, so the adapter draws the correct
        // state before any broadcast arrives.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      // startIndex is reset to 0 at every place where this screen hands the service a playlist.
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are ignored. The single Toast is created on first use and then reused.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Derives active and inactive tint colours and applies them to the music controls. A tintColor
   * of -1 means "use the toolbar theme's text colour"; if the theme cannot be resolved,
   * activeColor keeps its previous value.
   */
  private void applyToolbarColors(int tintColor) {
    if (tintColor == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, resId);
        this.activeColor = ThemeUtils.getTextColor(themedContext);
      }
    } else {
      this.activeColor = tintColor;
    }
    // inactiveColor starts equal to activeColor and is replaced by a theme-derived inactive shade
    // when the toolbar theme resolves.
    this.inactiveColor = this.activeColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, resId);
      this.inactiveColor = ThemeUtils.getInactiveColor(themedContext, this.activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Both indicators are reset to inactive here whatever the current mode; updateShuffleIcon and
    // updateRepeatIcon repaint them once the service connects or a playlist arrives.
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.activeColor);
  }

  /**
   * Starts SetRingtoneService for the track at trackIndex, with type 1 (ringtone), 2
   * (notification) or 4 (alarm). Each failed precondition shows its own long toast instead; the
   * service's result arrives as a RINGTONE_SET or ERROR broadcast.
   */
  private void setAsSound(int trackIndex, int type)
  {
    // The string compared here is the value of Environment.MEDIA_MOUNTED, so this tests that
    // external storage is mounted and writable.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }
        if (item != null) {
          // Live streams cannot become sounds, and a ringtone needs telephony. The type name in
          // the message comes from getSoundTypeName, so type must be 1, 2 or 4.
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The playlist folder is sent with the item so the service can locate the track's
            // file.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The label is looked up lazily and cached. onStop does not clear this cache, unlike the seek
   * bar and title caches.
   */
  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Makes index current, then, only when the adapter yields an item and a service exists, hands
   * the service this playlist and starts its play action for that index. If the service is not
   * bound, it binds with the same intent.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    // recyclerView is set in onCreate and used here without a null check, so this must not run
    // before onCreate.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      // The play action is sent to the running service's own class, so the intent reaches the
      // instance this screen is bound to.
      Class serviceClass = this.audioService.getClass();
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, serviceClass);
      intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next refreshPlaybackUi look it up again and write
      // the service's now-playing text, which it does only while this field is null.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * The view is found lazily and cached; the blinker and broadcasts read the cached field
   * directly.
   */
  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only 1, 2 and 4 are accepted, for ringtone, notification and alarm. Any other type throws
   * IllegalArgumentException, so request code 3 must already be mapped to 4 before it gets here.
   */
  private String getSoundTypeName(int type)
  {
    String name = "";
    switch (type) {
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case 2:
      name = getString(R.string.notification_sound);
      break;
    case 1:
      name = getString(R.string.ringtone);
      break;
    case 4:
      name = getString(R.string.alarm_sound);
    }

    return name;
  }

  /**
   * statusText is recorded even when the view is missing, so the text survives into saved state
   * and is restored in onCreate.
   */
  private void setTrackTitleText(String text) {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resources. It first installs
   * a playlist built with this screen's key, stored modes and class name as the manager's current
   * playlist, then passes the four resource array ids and the JSON file name. The result arrives
   * as PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  private void expandPlaylist()
  {
    // The application context keeps the service request independent of this activity instance.
    Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264685_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio264685/playlist_746507_245788_264685";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio264685_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264685_track_files);
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264685_track_titles);
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264685_track_descriptions);
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264685_track_types);
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264685_playlist.json");
    // With this flag the manager also writes the expanded playlist to the same JSON file that
    // loadPlaylistFile reads.
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The refresh progress stays until hideRefreshAction runs on PLAYLIST_EXPANDED or on an
    // ERROR_EXPANDING status.
    showRefreshAction();
  }

  /**
   * Binds the current playlist to the list and restores the saved scroll row. On a fresh launch it
   * performs the same first-track check as the service connection, whichever of the two gets there
   * with both pieces ready.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        // The activity itself is the click listener, the context listener and the context for the
        // adapter.
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264685));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(this.playlist);
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // listIndex is written by saveListState to this activity's own preferences; 0 is used when
        // nothing was saved.
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if ((this.needsInitialSync) && (this.playlist != null) && (this.audioService != null)) {
        boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
        // Track 0 is started when the service is stopped, or paused on a playlist that does not
        // match this one; the flag is cleared either way.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matchesService))) {
          playTrackAt(0);
        }
        this.needsInitialSync = false;
      }
    }
  }

  /**
   * The mode is read from shared preferences, with OFF as the default name. getString falls back
   * to the default and valueOf never returns null, so the fallbacks below apply only if no
   * preferences object comes back. An unknown stored name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as the
   * default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, so refreshPlaylistView can scroll back to it, plus the
   * playlist's playback state and current index, in this activity's private preferences.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example an empty list; 0 is stored instead so the
      // restore scroll stays in range.
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * True only when a service is bound, this screen has a playlist, and the service's playlist
   * matches it. The controls and broadcast handlers use this to ignore playback of another
   * playlist.
   */
  private boolean isPlayingPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * The write-settings permission is a runtime check only from API 23; below that it is always
   * granted, so true is returned.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Devices without a TelephonyManager are treated as phones; only a phone type of PHONE_TYPE_NONE
   * counts as having no telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it records the request,
   * and onCreateOptionsMenu replays it when the item is found.
   */
  private void showRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.showRefreshProgress = false;
    } else {
      this.showRefreshProgress = true;
    }
  }

  /**
   * Collapses the refresh action view if present, and always clears the deferred request, so a
   * later menu creation does not show progress again.
   */
  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.showRefreshProgress = false;
  }

  /**
   * Rebuilds the playback controls from the service. The seek bar is enabled only when the service
   * holds this playlist, its range is set to the track duration, and the once-a-second updater
   * starts while playing. Otherwise the seek bar is disabled.
   */
  private void refreshPlaybackUi() {
    // The seek bar is looked up on every call, because onStop clears the cached field.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is written only when the cached view is null, which happens after onStop or
          // playTrackAt. That way a status or error text set by a broadcast is not overwritten on
          // every refresh.
          if (this.trackTitleView == null) {
            setTrackTitleText(this.audioService.getNowPlayingText());
          }
          // -1 from getPosition or getDuration means unknown; both labels then show 0:00.
          int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else {
          this.seekBar.setProgress(0);
        }
        // A new listener is installed on each refresh; setting it again replaces the previous one.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // fromUser filters out the calls that the updater and the broadcasts make through
            // setProgress, so only a drag by the user seeks. Seeking also requires the service to
            // be playing this playlist, but the label follows the drag either way.
            if ((fromUser) && (Audio264685.this.audioService != null)) {
              if (Audio264685.this.isPlayingPlaylist())
                Audio264685.this.audioService.seekTo(progress);
              Audio264685.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayControls(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes this playlist as the manager's current playlist and asks the manager to write it to
   * the JSON file. The PLAYLIST_SAVED broadcast that follows needs no handling.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.SAVE", null, this, Audio264685_PlaylistManager.class);
    intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264685_playlist.json");
    Audio264685_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are ignored.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's item id is the row position, which onContextItemSelected reads back with
   * getItemId; the group id picks the action. Group 6 is track info, 1 ringtone, 2 notification
   * sound, 3 alarm and 4 share; the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio264685_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared resolver with the "material" argument.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen opened by promptWriteSettings. The
   * result code is not used; canWriteSettings is checked again, and only a granted permission with
   * a parked request goes on to the storage permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          startSaveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes taps on the music controls. Play, pause and stop send actions to the bound service.
   * Previous and next act through the service when it plays this playlist, and otherwise only move
   * this list's selection. The shuffle and repeat buttons step through their modes.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play always reinstalls this screen's playlist in the service before starting, so
          // pressing play takes the service over from any other playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Class serviceClass = this.audioService.getClass();
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, serviceClass);
          int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", trackIndex);
          // This intent always sends player type 0 and does not use the playerType field.
          intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null) {
          Class serviceClass = this.audioService.getClass();
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, serviceClass);
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          Class serviceClass = this.audioService.getClass();
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, serviceClass);
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service is not playing this playlist, only the local current index moves, and
        // the list is redrawn to show it; no sound starts.
        if (isPlayingPlaylist()) {
          Class serviceClass = this.audioService.getClass();
          Intent intent = new Intent(this.audioService.getPrevAction(), null, this, serviceClass);
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Class serviceClass = this.audioService.getClass();
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, serviceClass);
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle button flips between SEQUENTIAL and SHUFFLE, reading the current mode from
        // preferences instead of from the playlist.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; each step toasts
        // its own message.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        default:
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * Performs the chosen track action, taking the row position from the menu item id. An id of -1
   * and unknown groups go to the superclass. Every known group returns true, even when a missing
   * playlist or service means nothing was done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    boolean handled;
    int position = menuItem.getItemId();
    if (position != -1) {
      switch (menuItem.getGroupId()) {
      default:
        return super.onContextItemSelected(menuItem);
      case 1:
        if (this.ringtoneEnabled) {
          // When system settings may already be written, the flow skips straight to the storage
          // permission step. Otherwise it goes through the write-settings screen and resumes in
          // onActivityResult.
          if (canWriteSettings())
            startSaveWithPermission(1, position);
          else
            promptWriteSettings(1, position);
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings())
            startSaveWithPermission(2, position);
          else
            promptWriteSettings(2, position);
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings())
            startSaveWithPermission(3, position);
          else
            promptWriteSettings(3, position);
        }
        break;
      case 4:
        // The share intent is built only when the item exists; errors toast instead of starting an
        // empty share.
        Intent shareIntent = null;
        if (this.shareEnabled) {
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
              String text = buildNowPlayingText(item);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, new Object[] { AppInfoHelper.getAppName(this, this.defaultColor) });
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      // Groups 11 and 12 queue a download of a downloadable, non-live track; 11 asks for autoplay
      // and 12 does not. The bound cache service is used when present; otherwise the cache service
      // is started with a DOWNLOAD intent carrying the same flag.
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(item.uri, false, true);
            } else {
              Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
              intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
              startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(item.uri, false, false);
            } else {
              Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
              intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback for this action.
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
            this.audioCacheService.cancelDownload(item.uri);
        }
        break;
      // A cached copy is deleted through the bound service, or through a DELETE intent when the
      // cache service is not bound.
      case 19:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(item.uri);
            } else {
              Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
              startService(intent);
            }
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          // A row counts as the current track only when the service holds this playlist and the
          // row is its current index.
          boolean isCurrentTrack = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
          int changed = 0;
          // For the current track, playback also seeks to 0. Either way, the cache service's
          // stored progress for the track's URI is reset to 0, and the list is redrawn when
          // anything changed.
          if (isCurrentTrack) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            changed = 1;
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
            }
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
            changed = 1;
          }
          if (changed != 0) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Groups 17 and 16 stop or pause the service, but only when the row is the current track,
      // and with autoplay switched off first.
      case 17:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean isCurrentTrack = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
          if (isCurrentTrack) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Class serviceClass = this.audioService.getClass();
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, serviceClass);
            startService(intent);
          }
        }
        break;
      case 16:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean isCurrentTrack = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
          if (isCurrentTrack) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Class serviceClass = this.audioService.getClass();
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, serviceClass);
            startService(intent);
          }
        }
        break;
      // Groups 14 and 15 both start the track at this row.
      case 15:
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 14:
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 6:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            item.trackType.isLiveStream();
            this.pendingTrackItem = item;
            // Showing dialog 3 triggers onPrepareDialog(3), which starts the lookup for
            // pendingTrackItem, so the field must be set before this call.
            showDialog(3);
          }
        }
        break;
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Builds the screen: inflates the music controls, wires their clicks, sets up the list, restores
   * saved dialog and refresh state, then either loads the playlist through the manager or builds
   * it from resources. It finishes with the volume stream, ads, display rotation and default
   * colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio264685_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root's own id in place rather than giving it a
      // new one.
      stub.setInflatedId(View.NO_ID);
      // If the stub yields no view, it is hidden instead, and the lookups below then find no
      // buttons.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Rows do not change the list's size, so RecyclerView may skip re-measuring itself on adapter
    // changes.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Only an unset value (-1) is filled, so a value already present is kept.
    if (this.defaultColor == -1) {
      this.defaultColor = AppInfoHelper.getAppNameResId(this);
    }

    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // True when the details dialog was showing or a lookup was in progress at the time of
      // saving.
      showTrackInfo = (this.showingTrackInfo | this.pendingTrackItem != null);
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh start may start track 0 on its own; a recreated screen leaves playback as the
    // service has it.
    this.needsInitialSync = (savedInstanceState == null);

    // If the manager is not already loading, the playlist comes from the saved file for an
    // expandable playlist, or is built straight from resources otherwise.
    if (!Audio264685_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264685_track_types, R.array.Audio264685_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // 86400000 ms is 24 hours. When the track info dialog is being restored, 0 is passed
        // instead.
        long maxAgeMillis = 86400000L;
        if ((this.showingTrackInfo) || (showTrackInfo)) {
          maxAgeMillis = 0L;
        }
        loadPlaylistFile(maxAgeMillis);
      } else {
        // A non-expandable playlist is built here from the four track arrays with the stored
        // modes, and the list is filled at once without waiting for a broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio264685/playlist_746507_245788_264685";
        expander = expander.withResources(this, R.array.Audio264685_track_files, R.array.Audio264685_track_titles, R.array.Audio264685_track_descriptions, R.array.Audio264685_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // A load already under way belongs to the manager; its broadcast will reach the receiver
      // that onStart registers. Only a fresh start recomputes whether the refresh action is
      // needed.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264685_track_types, R.array.Audio264685_track_files);

        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio264685_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // The hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // AdHelper.attach receives the content ad container found in the layout.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.attach(this, adLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 selects the theme's toolbar text colour until onToolbarSwatchReady supplies a colour.
    applyToolbarColors(-1);
  }

  /**
   * Creates the managed dialogs: 2 shows track details in an inflated view that onPrepareDialog
   * fills, and 3 is an indeterminate progress dialog shown while a lookup runs. Other ids go to
   * the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id)
    {
    default:
      dialog = super.onCreateDialog(id);
      break;
    case 2:
      // The view is kept in a field, because onPrepareDialog and onSaveInstanceState reach into it
      // after creation.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            Audio264685.this.showingTrackInfo = false; } } )
        .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          Audio264685.this.showingTrackInfo = false; } } )
        .create();

      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
      // showDialog(3) creates a new one. Without a running task, the cancel has no further effect.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          if (Audio264685.this.trackInfoTask != null) {
            Audio264685.this.trackInfoTask.cancel(true);
            Audio264685.this.trackInfoTask = null;
            Audio264685.this.pendingTrackItem = null;
            Audio264685.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareItem;
    // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
    if (this.shareMenuEnabled) {
      // When sharing is enabled, the share item is pinned to the toolbar with its icon; otherwise
      // it is removed from the menu.
      shareItem = menu.findItem(R.id.share);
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
    // The refresh item is kept only when needed. A progress request made before the menu existed
    // is replayed now that the item is available.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.showRefreshProgress) {
        showRefreshAction();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean created = super.onCreateOptionsMenu(inflater, menu, false);

    return created;
  }

  @Override
  protected void onDestroy()
  {
    // Stopping the blinker and cancelling the lookup keep their callbacks from touching this
    // destroyed activity.
    super.onDestroy();
    // The blinker posts to the main thread until it is stopped.
    if (this.titleBlinker != null) {
      this.titleBlinker.stop();
    }
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    // Clearing these stops later callbacks from using the dropped lookup state or the service
    // reference.
    this.pendingTrackItem = null;
    this.audioService = null;
  }

  /**
   * Handles the options menu. Share builds text from the service's now-playing item, or else from
   * the list's current item, or else the app name. Refresh saves the scroll position and
   * re-expands the playlist. Stop sends the stop action, and the shuffle and repeat entries set
   * modes.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // An int is used as the handled flag; non-zero means handled.
    int handled = 1;
    switch (item.getItemId()) {
    default:
      handled = 0;
      break;
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        // A now-playing text equal to the no_track string is not shared, although a downloadable
        // item's URI can still be added to the text.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isDownloadable())) {
          if (text.length() > 0)
            text = text + " ";
          text = text + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        AudioItem currentItem = this.playlist.getCurrentItem();
        text = buildNowPlayingText(currentItem);
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { AppInfoHelper.getAppName(this, this.defaultColor) });
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop:
      if (this.audioService != null) {
        Class serviceClass = this.audioService.getClass();
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, serviceClass);
        startService(intent);
      }
      break;
    // This entry only reports that there is no current track.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    // The repeat entries need a playlist; without one they are left for the superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = 0;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = 0;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = 0;
      }
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      // The shuffle entries apply the mode but leave handled at 0, so the superclass also sees the
      // selection.
      handled = 0;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = 0;
      break;
    }

    return (handled != 0) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and playback state are stored each time the screen leaves the foreground,
    // for refreshPlaylistView to restore.
    saveListState();
    this.retainingConfig = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields each time it is shown; for dialog 3 it starts the
   * lookup for the pending item. Each detail section (artist, album, year, stream status,
   * description) has a heading, a divider and a text, which are shown or hidden together by
   * whether the text is non-empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // The fields are copied only while the dialog is meant to be showing and its view exists;
      // otherwise the dialog keeps its previous contents.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the view has been laid out with the new
            // description; scrollTo on a view that has not been laid out has no content to scroll
            // through.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, Audio264685.this.trackInfoScrollY);
                  } } );
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // There are three lookups. Live streams query stream metadata, but only when the address
      // differs from lastErrorHtml. Assets are read through an asset file descriptor. Everything
      // else goes to FileInfoTask by file name. Each lookup ends in a callback that removes dialog
      // 3 and shows dialog 2.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          // When isNewErrorHtml reports no new address, the dialog is shown straight away with
          // empty metadata, which gives the title and description only.
          if (isNewErrorHtml(item.uri)) {
            this.pendingTrackItem = item;
            MetadataFetchTask.DownloadCallback streamReceiver = new MetadataFetchTask.DownloadCallback() {
              @Override
              public final void onDownloaded(StreamMetadata streamInfo) {
                Audio264685.this.showTrackInfo(item, streamInfo);
              }

              @Override
              public final void onError(String response, int code) {
                // A status page that answered badly is not asked again; the progress
                // dialog gives way to the error toast.
                if ((code == MetadataFetchTask.ERROR_BAD_PAGE) || (code == MetadataFetchTask.ERROR_HTTP_STATUS))
                  Audio264685.this.lastErrorHtml = response;
                Audio264685.this.trackInfoTask = null;
                Audio264685.this.pendingTrackItem = null;
                Audio264685.this.handler.post(new TrackInfoErrorRunnable(Audio264685.this));
              }
            };
            // The task is stored before it runs, so cancelling the progress dialog can stop it.
            MetadataFetchTask fetchTask = new MetadataFetchTask(streamReceiver);
            this.trackInfoTask = fetchTask;
            fetchTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else {
          this.pendingTrackItem = item;
          // Shared by both file-based lookups. It receives parsed tags and fills the dialog fields
          // on the handler.
          TrackInfoCallback infoReceiver = new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(final TrackInfo info) {
              // Unreadable tags (null) leave the fields blank.
              final String title = info != null ? info.title : "";
              final String artist = info != null ? info.artist : "";
              final String album = info != null ? info.album : "";
              final String year = info != null ? info.year : "";
              // The fields are cleared here and the UI work is posted to the handler.
              Audio264685.this.trackInfoTask = null;
              Audio264685.this.pendingTrackItem = null;
              if (Audio264685.this.handler != null)
                Audio264685.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio264685.this.removeDialog(3);
                    // An empty tag title falls back to the playlist item's own title.
                    if ((title != null) && (title.length() > 0))
                      Audio264685.this.trackInfoTitle = title;
                    else
                      Audio264685.this.trackInfoTitle = item.title;
                    Audio264685.this.trackInfoArtist = artist;
                    Audio264685.this.trackInfoAlbum = album;
                    Audio264685.this.trackInfoYear = year;
                    Audio264685.this.trackInfoShoutcast = "";
                    Audio264685.this.trackInfoDescription = item.description;
                    Audio264685.this.trackInfoScrollY = 0;
                    Audio264685.this.showingTrackInfo = true;
                    Audio264685.this.showDialog(2);
                  }
                });
            }
          };

          // Assets are opened through an asset file descriptor. The path is prefixed with the
          // playlist folder when one is set: folder "audio" and URI "a.mp3" give "audio/a.mp3".
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(infoReceiver);
            this.trackInfoTask = assetTask;
            try {
              String path = item.uri;
              String folder = (this.playlist != null) ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
                path = folder + "/" + path;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e) {
              e.printStackTrace();
              // If the asset cannot be opened, the dialog still appears, with the title and
              // description only.
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio264685.this.showTrackInfo(item, StreamMetadata.empty());
                  }
                });
            }
          }
          else {
            // Non-asset tracks are read by FileInfoTask, using the item's URI as the path.
            FileInfoTask fileTask = new FileInfoTask(infoReceiver);
            this.trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          }
        }
      } else if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run() {
            // Without a pending item there is nothing to look up, so the progress dialog is just
            // removed.
            Audio264685.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
   * shown. Repeat modes with no entry of their own fall back to repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    int subMenuItemId = 1;
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          subMenuItemId = R.id.shuffle_mode_off;
        }
        else {
          subMenuItemId = R.id.shuffle_mode_on;
        }
        MenuItem shuffleChoice = shuffleSubMenu.findItem(subMenuItemId);
        if (shuffleChoice != null) {
          shuffleChoice.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        default:
          subMenuItemId = R.id.repeat_mode_off;
          break;
        case ALL_TRACKS:
          subMenuItemId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          subMenuItemId = R.id.repeat_mode_single;
          break;
        case OFF:
          subMenuItemId = R.id.repeat_mode_off;
        }

        MenuItem repeatChoice = repeatSubMenu.findItem(subMenuItemId);
        if (repeatChoice != null) {
          repeatChoice.setChecked(true);
        }
      }
    }
    boolean prepared = super.onPrepareOptionsMenu(menu);

    return prepared;
  }

  /**
   * Finishes a storage permission request started by startSaveWithPermission, mapping request
   * codes 1, 2 and 3 to sound types 1, 2 and 4. An empty result array, which the platform sends
   * when the request is interrupted, is treated as denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, 4);
      break;
    }

    // The pending fields are cleared for every request code, including the ones passed to the
    // superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist, refreshes ads and then re-expands when the manager reports
   * EXPANDED, or reloads from the file with a 24-hour maximum age when it reports SAVED. Other
   * statuses, and non-expandable playlists, leave the list as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio264685_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylistFile(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that a configuration change is retaining state; onPause resets the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog state, the last failed lookup, and the refresh and title state, so
   * onCreate can rebuild them.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only while a lookup is in progress; onCreate then reads null
    // otherwise.
    if (this.pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    outState.putString("LastBad7Html", this.lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise no
    // offset is saved, and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Reads the default play mode, binds the playback service unless bound or binding, and registers
   * the three receivers once each. The closing refresh runs before the binding connects, so the
   * seek bar stays disabled until onServiceConnected refreshes again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE starts the service if it is not running, and the connection callback then
      // reports the binder.
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.stateReceiver == null) {
      // The playback service's state, now-playing text, position, track and error broadcasts all
      // reach AudioServiceReceiver.
      IntentFilter stateFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
      stateFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
      stateFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
      stateFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

      this.stateReceiver = new AudioServiceReceiver();
      if (this.stateReceiver != null) {
        registerReceiver(this.stateReceiver, stateFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistReceiver == null) {
      // Playlist manager results for this screen's own action names; each is handled in
      // PlaylistManagerReceiver.
      IntentFilter playlistFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache refresh, unbinds the service, and unregisters the receivers. Each step is null- or
   * flag-checked, so a second stop is harmless.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio264685_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    // Unbinding while still binding also drops a connection that has not yet arrived, so
    // serviceBinding cannot stay true across stops.
    if ((this.serviceBound) || (this.serviceBinding)) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.stateReceiver != null) {
      unregisterReceiver(this.stateReceiver);
      this.stateReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Clearing the cached views makes the next refresh look them up again, and lets
    // refreshPlaybackUi write the title again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * A swatch colour of -1 means none, so the controls keep their background. The text colour goes
   * to applyToolbarColors, where -1 again falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1) {
      this.toolbarSwatchColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarSwatchColor);
      }

    }

    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background task that brings cache records in line with the playlist and the service. It marks
   * missing files unavailable, queues downloads when auto-download is on, and moves play states to
   * the service's current track. Its activity field must be set before execute, since the
   * constructor leaves it null. The result says whether the list needs redrawing.
   */
  final class CacheRefreshTask extends AsyncTask
  {
    Audio264685 activity;

    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean playlistChanged;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
        boolean cacheCleanupEnabled = CachePolicy.isStorageReady();
        boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean isPlayingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // When the service is not on this playlist, the item from AudioItem.empty() replaces the
          // service's current item in the isSameTrack comparison.
          AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          playlistChanged = false;
          // The loop checks for cancellation on each pass, so cancelling in onStop ends it early.
          for (int j = 0; (j < count) && (!isCancelled()); j++) {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (this.activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A record marked available is cleared when isStorageReady is false, or when no
                // file exists at its cache path.
                if ((cacheItem.available) && ((!cacheCleanupEnabled) || (!Audio264685.activityHasCachedFile(this.activity, uri)))) {
                  this.activity.audioCacheService.setAvailable(uri, false);
                  playlistChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED download is started only for downloadable, non-live items. Through the
                // else-if, a QUEUED record is never also reset to STOPPED.
                if ((autoDownloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.trackType.isLiveStream()))
                    this.activity.audioCacheService.download(item.uri, false, false); 
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlayingThisPlaylist) || (!isCurrentItem))) {
                  // A record left as PLAYING or STREAMING that is not the service's current track
                  // of this playlist is set back to STOPPED.
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  playlistChanged = true;
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while it
              // plays, and PAUSED while it is paused.
              if ((isPlayingThisPlaylist) && (isCurrentItem)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    playlistChanged = true;
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    playlistChanged = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only the availability check runs.
          int count = this.activity.playlist.size();
          playlistChanged = false;
          for (int j = 0; (j < count) && (!isCancelled()); j++) {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if ((cacheItem.available) && ((!cacheCleanupEnabled) || (!Audio264685.activityHasCachedFile(this.activity, uri)))) {
                  this.activity.audioCacheService.setAvailable(uri, false);
                  playlistChanged = true;
                }
              }
            }
          }
        }
      } else {
        playlistChanged = false;
      }
      return Boolean.valueOf(playlistChanged);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is redrawn only when the task was not cancelled and reported a change.
      if ((!isCancelled()) && (changed.booleanValue()) && 
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Receives the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
   * playlist with the saved modes, sync it to the service, and redraw. NOT_LOADED falls back to
   * expanding; SAVED is ignored, and ERROR hides the refresh progress only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided against the old playlist, before it is replaced. It stays true
        // only when a service exists and either holds no playlist or matches the old one, so the
        // later setPlaylist never runs on a null service.
        if ((Audio264685.this.audioService == null) || ((Audio264685.this.audioService.getPlaylist() != null) && (!Audio264685.this.audioService.getPlaylist().matches(Audio264685.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio264685.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio264685.this.getPlaylistMode();
        Playlist loadedPlaylist = Audio264685_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio264685.this.playlist = loadedPlaylist;
          Audio264685.this.playlist.repeatMode = repeatMode;
          Audio264685.this.playlist.shuffleMode = shuffleMode;
          Audio264685.this.syncPlaylist(Audio264685.this.playlist);
          Audio264685.this.refreshPlaylistView();
          Audio264685.this.updateShuffleIcon(Audio264685.this.getPlaylistMode());
          Audio264685.this.updateRepeatIcon(Audio264685.this.getRepeatMode());
          // A loaded playlist is written back to the file straight away, with the modes just
          // applied.
          Audio264685.this.savePlaylist();
          if (updateService) {
            Audio264685.this.audioService.setPlaylist(Audio264685.this.playlist);
            Audio264685.this.audioService.startIndex = 0;
          }
          Audio264685.this.refreshPlaybackUi();
          // After the UI refresh, a service paused on this playlist restarts the blinking time
          // label.
          if ((Audio264685.this.audioService != null) && 
            (Audio264685.this.isPlayingPlaylist()) && 
            (Audio264685.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (Audio264685.this.titleBlinker != null) {
              Audio264685.this.titleBlinker.start();
            }
          }
        }
      }
      else {
        if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          // A missing or too-old saved file makes the manager rebuild the playlist from resources.
          Audio264685.this.expandPlaylist();
        }
        else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          if ((Audio264685.this.audioService == null) || ((Audio264685.this.audioService.getPlaylist() != null) && (!Audio264685.this.audioService.getPlaylist().matches(Audio264685.this.playlist)))) {
            updateService = false;
          }
          Playlist.RepeatMode repeatMode = Audio264685.this.getRepeatMode();
          Playlist.ShuffleMode shuffleMode = Audio264685.this.getPlaylistMode();
          Playlist loadedPlaylist = Audio264685_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            Audio264685.this.playlist = loadedPlaylist;
            Audio264685.this.playlist.repeatMode = repeatMode;
            Audio264685.this.playlist.shuffleMode = shuffleMode;
            Audio264685.this.syncPlaylist(Audio264685.this.playlist);
            Audio264685.this.refreshPlaylistView();
            Audio264685.this.updateShuffleIcon(Audio264685.this.getPlaylistMode());
            Audio264685.this.updateRepeatIcon(Audio264685.this.getRepeatMode());
            if (updateService) {
              Audio264685.this.audioService.setPlaylist(Audio264685.this.playlist);
              Audio264685.this.audioService.startIndex = 0;
            }
          }
          // The refresh progress ends whether or not a playlist came back.
          Audio264685.this.hideRefreshAction();
        }
        else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
          // nothing to do once the playlist is saved
        }
        else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusStr = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
          if (statusStr != null) {
            // The STATUS extra must name a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException on any other name.
            PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
            switch (status) {
            case ERROR_EXPANDING:
              Audio264685.this.hideRefreshAction();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors playback service broadcasts in the controls, but only while the service holds this
   * screen's playlist; any other broadcast is ignored. State changes reset or refresh the seek
   * bar, buttons and blinker; position, text and error broadcasts update the seek bar and title
   * directly.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio264685.this.isPlayingPlaylist())
        if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
          String stateStr = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
          intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
          // The STATE extra must be present and name a PlaybackState constant; Enum.valueOf throws
          // for null or unknown names.
          switch (AudioService.PlaybackState.valueOf(stateStr)) {
          
          case Preparing:
            if (Audio264685.this.audioService != null) {
              Audio264685.this.setTrackTitleText(Audio264685.this.audioService.getNowPlayingText());
            }
            Audio264685.this.updatePlayControls(true);
            if ((Audio264685.this.titleBlinker != null) && (Audio264685.this.currentTimeView != null)) {
              Audio264685.this.titleBlinker.stop();
              // The blinker may have left the time label hidden, so it is made visible when
              // blinking stops.
              Audio264685.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if (Audio264685.this.seekBar != null) {
              Audio264685.this.seekBar.setProgress(0);
            }
            Audio264685.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (Audio264685.this.seekBar == null) {
              Audio264685.this.seekBar = ((SeekBar)Audio264685.this.findViewById(R.id.seekbar));
            }
            if (Audio264685.this.seekBar != null) {
              Audio264685.this.seekBar.setProgress(0);
            }
            Audio264685.this.setCurrentTimeText("0:00");
            Audio264685.this.updatePlayControls(false);
            if ((Audio264685.this.titleBlinker != null) && (Audio264685.this.currentTimeView != null)) {
              Audio264685.this.titleBlinker.stop();
              Audio264685.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop the title is blanked unless it already reads no_track.
            if ((Audio264685.this.statusText != null) && (!Audio264685.this.statusText.equals(Audio264685.this.getString(R.string.no_track)))) {
              Audio264685.this.setTrackTitleText("");
            }
            break;
          case Paused:
            Audio264685.this.updatePlayControls(false);
            if (Audio264685.this.titleBlinker != null)
              Audio264685.this.titleBlinker.start();
            break;
          case Playing:
            // Playing does a full refresh, which restarts the once-a-second progress updater.
            Audio264685.this.refreshPlaybackUi();
            Audio264685.this.updatePlayControls(true);
            if ((Audio264685.this.titleBlinker != null) && (Audio264685.this.currentTimeView != null)) {
              Audio264685.this.titleBlinker.stop();
              Audio264685.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          default:
            break;
          }
          // Every state change redraws the list, so each row's playing indicator follows the
          // service.
          RecyclerView.Adapter adapter = Audio264685.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio264685.this.seekBar != null) {
            // The position is in milliseconds: 65000 moves the bar to 65000 and the label to the
            // formatted time for that value.
            int msec = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
            Audio264685.this.seekBar.setProgress(msec);
            Audio264685.this.setCurrentTimeText(TimeFormatter.format(msec));
          }
        } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
          if ((text != null) && (text.length() != 0)) {
            // Example: the service is stopped and the title shows a track name; new non-empty text
            // then blanks the title instead of showing it. Empty or missing text always shows
            // no_track.
            if ((Audio264685.this.audioService != null) && (Audio264685.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && 
              (Audio264685.this.statusText != null) && (!Audio264685.this.statusText.equals(Audio264685.this.getString(R.string.no_track)))) {
              text = "";
            }
          } else {
            text = Audio264685.this.getString(R.string.no_track);
          }
          Audio264685.this.setTrackTitleText(text);
        }
        else if ("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
          // An error message replaces the title; a broadcast without one changes nothing.
          if (errorMessage != null)
            Audio264685.this.setTrackTitleText(errorMessage);
        }
    }
  }
}
