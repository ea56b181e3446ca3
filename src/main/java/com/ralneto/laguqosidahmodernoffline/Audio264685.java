package com.ralneto.laguqosidahmodernoffline;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
  private int toolbarSwatchColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver stateReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheRefreshTask cacheRefreshTask;
  private boolean playlistExpandable;
  private boolean needsInitialSync;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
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
   * -1 means no sound-setting flow is pending. Set by startSaveWithPermission and
   * promptWriteSettings, and reset whenever that flow ends.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * Runs from the metadata task's callback, so all UI work is posted to the main-thread handler. A
   * null or empty result shows only the item title. Otherwise the stream title is appended after a
   * blank line, and the status, listener counts, peak, maximum and bitrate go one per line into
   * the stream section.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata result) {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio264685.this.removeDialog(3);
          String lineSep = System.getProperty("line.separator");
          if (result != null && result != StreamMetadata.empty()) {
            if (result.getSongTitle().length() > 0)
              Audio264685.this.trackInfoTitle = (item.title + lineSep + lineSep + result.getSongTitle());
            else Audio264685.this.trackInfoTitle = item.title;
            // A status of 0 reads as offline; any other value reads as online.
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
          // Stream lookups have no tag fields, so artist, album and year are blanked to hide their
          // sections.
          Audio264685.this.trackInfoArtist = "";
          Audio264685.this.trackInfoAlbum = "";
          Audio264685.this.trackInfoYear = "";
          Audio264685.this.trackInfoDescription = item.description;
          Audio264685.this.trackInfoScrollY = 0;
          Audio264685.this.showingTrackInfo = true;
          Audio264685.this.showDialog(2);
          Audio264685.this.isNewErrorHtml(item.uri);
        }
      });
  }

  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared in isNewErrorHtml and kept across recreation under the key "LastBad7Html".
   */
  volatile String lastErrorHtml;
  boolean showingTrackInfo;
  int defaultColor = -1;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkVisible = false;
  private View trackInfoView;
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      // The binder exposes the service through serviceRef. serviceBound is true from here
      // until a disconnect or the unbind in onStop.
      Audio264685.this.audioService = (AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
      Audio264685.this.serviceBound = true;
      Audio264685.this.refreshPlaybackUi();
      // If the service is already paused when the screen connects, the current time starts
      // blinking.
      if (Audio264685.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (Audio264685.this.titleBlinker != null) {
          Audio264685.this.titleBlinker.start();
        }
      }
      // There are three outcomes. If the service has no playlist, it takes ours. If it holds a
      // matching playlist, ours is replaced by the service's instance, so the list and the player
      // share one current index. If it holds a different playlist, that one keeps playing
      // untouched.
      if ((Audio264685.this.playlist != null) && (Audio264685.this.audioService != null)) {
        Playlist localPlaylist = Audio264685.this.audioService.getPlaylist();
        if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
          Audio264685.this.audioService.setPlaylist(Audio264685.this.playlist);
          Audio264685.this.audioService.startIndex = 0;
          Audio264685.this.audioService.setAutoPlay(false);
        } else if (Audio264685.this.playlist.matches(localPlaylist)) {
          Audio264685.this.playlist = localPlaylist;
          Audio264685.this.audioService.startIndex = 0;
          Audio264685.this.audioService.setAutoPlay(false);
          // The adapter still points at the old instance after the swap above, so it is repointed
          // here; otherwise rows would show a stale playing state.
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio264685.this.recyclerView.getAdapter();
          if (localPlaylistAdapter != null)
            localPlaylistAdapter.setPlaylist(localPlaylist);
        }
        if (Audio264685.this.needsInitialSync) {
          if ((Audio264685.this.audioService.isStopped()) || ((Audio264685.this.audioService.isPaused()) && (!Audio264685.this.playlist.matches(localPlaylist))))
            Audio264685.this.playTrackAt(0);
          Audio264685.this.needsInitialSync = false;
        }
      }
      // The indicators follow the stored modes, not the service's.
      Audio264685.this.updateShuffleIcon(Audio264685.this.getPlaylistMode());
      Audio264685.this.updateRepeatIcon(Audio264685.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      Audio264685.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Audio264685.this.audioCacheService = (AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get();
      Audio264685.this.cacheBound = true;
      // Each connection asks the cache service for this screen's own cache file.
      Audio264685.this.audioCacheService.requestCache("Audio264685_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
      Audio264685.this.cacheBound = false;
      // cacheMonitor is dropped together with the connection.
      Audio264685.this.cacheMonitor = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
    // Each run flips the current time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
    // view's space, so the controls do not shift while blinking.
    @Override
    public final void run() {
      if (Audio264685.this.currentTimeView != null) {
        if (Audio264685.this.blinkVisible)
          Audio264685.this.currentTimeView.setVisibility(0);
        else
          Audio264685.this.currentTimeView.setVisibility(4);
        Audio264685.this.blinkVisible = (!Audio264685.this.blinkVisible);
      }
    }
  });

  /**
   * Reposts itself every 1000 ms only while the service is playing, so it stops on its own at
   * pause or stop. refreshPlaybackUi starts it again. A position of -1 means none is known, and
   * the time reads "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio264685.this.audioService != null) {
        if (Audio264685.this.seekBar != null) {
          int pos = Audio264685.this.audioService.getPosition();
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
   * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and a
   * title with only an album gives "Song (Live)". Remote items get their file name appended after
   * a space. With no title the file name is used alone, and with neither an empty string is
   * formatted. The result always goes through the listening_to string.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem) {
    String str1 = "";
    if (paramAudioItem != null) {
      str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0)) {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        boolean bool1 = (str2 != null) && (str2.length() > 0);
        boolean bool2 = (str3 != null) && (str3.length() > 0);
        boolean bool3 = (str4 != null) && (str4.length() > 0);
        if ((bool1) || (bool2) || (bool3)) {
          String str5 = str1 + " (";
          if (bool1) {
            str5 = str5 + str2;
            if (bool2)
              str5 = str5 + ", " + str3;
            if (bool3)
              str5 = str5 + ", " + str4;
          } else if (bool2) {
            str5 = str5 + str3;
            if (bool3)
              str5 = str5 + ", " + str4;
          } else if (bool3) {
            str5 = str5 + str4;
          }
          str1 = str5 + ")";
        }
        if (paramAudioItem.isDownloadable()) {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + paramAudioItem.uri;
        }
      }
      else
      {
        String str6 = paramAudioItem.uri;
        if ((str6 != null) && (str6.length() > 0))
          str1 = paramAudioItem.uri;
        else {
          str1 = "";
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { str1 });
  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to sound types 1,
   * 2 and 4 in setAsSound. getSoundTypeName throws for any other type. The code and index are
   * parked in fields because the rationale dialog and the permission callback finish the job
   * later. Every path that ends the flow sets both back to -1.
   */
  private void startSaveWithPermission(int paramInt1, int paramInt2) {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            switch (paramAnonymousInt) {
            default:
              Audio264685.this.pendingRequestCode = -1;
              Audio264685.this.pendingTrackIndex = -1;
              break;
            // -1 and -2 are the positive and negative buttons of DialogInterface. The request
            // reuses the parked code so that onRequestPermissionsResult can tell which sound type
            // was asked for.
            case -1:
              ActivityCompat.requestPermissions(Audio264685.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio264685.this.pendingRequestCode);
              break;
            case -2:
              Audio264685.this.pendingRequestCode = -1;
              Audio264685.this.pendingTrackIndex = -1;
              break;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            Audio264685.this.pendingRequestCode = -1;
            Audio264685.this.pendingTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    } else
    {
      // The permission is already held, so the sound is set right away.
      switch (paramInt1) {
      default:
        break;
      case 1:
        setAsSound(paramInt2, 1);
        break;
      case 2:
        setAsSound(paramInt2, 2);
        break;
      case 3:
        setAsSound(paramInt2, 4);
        break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Starts the manager's LOAD for this screen's JSON file. The outcome comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long paramLong) {
    Intent localIntent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.LOAD", null, this, Audio264685_PlaylistManager.class);
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264685_playlist.json");
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      switch (paramShuffleMode) {
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        localImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

    }
  }

  /**
   * Shuffles this activity's playlist. The service's playlist is shuffled only when it is not
   * already in the same order as ours, so a list that follows ours is not reshuffled out of step.
   * The mode is then persisted and read back by getPlaylistMode.
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean bool = this.playlist != null;
        if (bool) {
          bool = localPlaylist.isEqualTo(this.playlist);
        }
        if (!bool) {
          localPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", 0);
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null) {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        // Stored as the enum name. Enum.valueOf in getPlaylistMode throws on a stored name that is
        // not a constant.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      switch (paramRepeatMode) {
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        localImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

    }
  }

  /**
   * Unlike shuffle, repeat mode is set through the service's own setter.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", 0);
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null) {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void showChoiceDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(paramString)
      .setPositiveButton(android.R.string.ok, paramOnClickListener)
      .setNegativeButton(android.R.string.cancel, paramOnClickListener)
      .setOnCancelListener(paramOnCancelListener)
      .create().show();
  }

  /**
   * The argument only permits the paused-to-playing switch; the pause button shows only if the
   * service is also playing this activity's playlist. Exactly one of play and pause is VISIBLE
   * (0), and the other is GONE (8).
   */
  private void updatePlayControls(boolean paramBoolean) {
    boolean bool = false;
    if (paramBoolean) {
      bool = isPlayingPlaylist();
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      if (bool)
        this.playButton.setVisibility(8);
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (bool)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  /**
   * False when the cache service is not bound or the name is null or empty. Otherwise true only if
   * the cached file exists on disk.
   */
  private static boolean activityHasCachedFile(Audio264685 paramActivity, String paramString) {
    return (paramActivity.audioCacheService != null) && (paramString != null) && (paramString.length() > 0)
        && (new File(paramActivity.audioCacheService.getFilePath(paramString)).exists());
  }

  /**
   * True only for a non-null name that differs from lastErrorHtml.
   */
  private boolean isNewErrorHtml(String paramString)
  {
    boolean bool = paramString != null;
    if (bool) {
      bool = !paramString.equals(this.lastErrorHtml);
    }
    return bool;
  }

  /**
   * This is the second gate for setting sounds. The system settings screen is opened with request
   * code 50. Once writing is allowed, onActivityResult resumes the storage-permission step from
   * the parked code and index.
   */
  private void promptWriteSettings(int paramInt1, int paramInt2) {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
        switch (paramAnonymousInt) {
        default:
          Audio264685.this.pendingRequestCode = -1;
          Audio264685.this.pendingTrackIndex = -1;
          break;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
          Audio264685.this.startActivityForResult(localIntent, 50);
          break;
        case -2:
          Audio264685.this.pendingRequestCode = -1;
          Audio264685.this.pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        Audio264685.this.pendingRequestCode = -1;
        Audio264685.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the current track where possible.
  private void syncPlaylist(Playlist paramPlaylist) {
    if ((this.audioService != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null) {
        // When the service already holds this activity's playlist object, nothing needs carrying
        // over. Otherwise the current track is moved only if the new list matches the service's. A
        // service playlist that does not match is left in place by the early return.
        if (!localPlaylist.isEqualTo(this.playlist)) {
          if (!localPlaylist.matches(paramPlaylist)) {
            return;
          }
          // The service's own index is trusted only while it still points at the item the service
          // reports as current. Otherwise the current item is looked up in the new list, first as
          // an item and then by its file name. A result of -1 means it was not found.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSameTrack(localPlaylist.getItem(i), this.audioService.getCurrentItem()))) {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null) {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            } else {
              i = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's index as it was.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // Copying the service state keeps the play and pause markers right for the new playlist
        // instance.
        paramPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist yet, so the new list is always handed over
      // in that case.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is reused, so rapid toggles replace its text instead of queueing several toasts.
   * Null or empty messages show nothing.
   */
  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null) {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * An argument of -1 means no swatch colour, and the active colour is derived as a foreground for
   * the toolbar theme's colour. The inactive colour, used by the shuffle and repeat indicators, is
   * a dimmed version of the active one against the theme colour. It equals the active colour when
   * the theme attribute is missing.
   */
  private void applyToolbarColors(int paramInt) {
    if (paramInt == -1) {
      int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (i != 0) {
        Context j = ThemeUtils.getThemedContext(this, i);
        this.activeColor = ThemeUtils.getTextColor(j);
      }
    } else {
      this.activeColor = paramInt;
    }
    this.inactiveColor = this.activeColor;
    int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (k != 0) {
      Context m = ThemeUtils.getThemedContext(this, k);
      this.inactiveColor = ThemeUtils.getInactiveColor(m, this.activeColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.activeColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.activeColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.activeColor);
  }

  /**
   * Requires mounted external storage and a track at a valid index. Live streams cannot be set,
   * and a ringtone (type 1) also needs telephony. The work happens in SetRingtoneService, whose
   * RINGTONE_SET or ERROR broadcast comes back to SetRingtoneReceiver.
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      AudioItem localAudioItem = null;
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        }
        if (localAudioItem != null) {
          if (localAudioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
          } else if ((!hasTelephony()) && (paramInt2 == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          } else {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(paramInt2) }), 1).show();
    }
  }

  private void setTotalTimeText(String paramString) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }

  /**
   * The playlist index is set first, so the playlist handed to the service already points at the
   * track. The service is started before binding, so it keeps running after onStop unbinds. If the
   * adapter has no item at the index, nothing is played.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    AudioItem localAudioItem = null;
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (localPlaylistAdapter != null) {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Class localClass = this.audioService.getClass();
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, localClass);
      localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached view makes refreshPlaybackUi read the now-playing title again.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, 1);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String paramString) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }

  /**
   * Gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only 1, 2 and 4; anything else throws.
   */
  private String getSoundTypeName(int paramInt)
  {
    String str = "";
    switch (paramInt) {
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    case 2:
      str = getString(R.string.notification_sound);
      break;
    case 1:
      str = getString(R.string.ringtone);
      break;
    case 4:
      str = getString(R.string.alarm_sound);
    }

    return str;
  }

  /**
   * statusText is saved in onSaveInstanceState and compared against the no_track placeholder by
   * AudioServiceReceiver.
   */
  private void setTrackTitleText(String paramString) {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Before the manager starts, it is given a playlist carrying this screen's cache key and the
   * current modes. After expanding it saves the JSON file itself. The refresh spinner shows until
   * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264685_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.key = "Audio264685/playlist_746507_245788_264685";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.className = getClass().getName();
    Audio264685_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264685_track_files);
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264685_track_titles);
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264685_track_descriptions);
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264685_track_types);
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264685_playlist.json");
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }

  /**
   * The adapter is created once; later calls only hand it the new playlist. The scroll position
   * comes from listIndex, written by saveListState.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264685));
      } else {
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (localPlaylistAdapter != null)
          localPlaylistAdapter.setPlaylist(this.playlist);
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(i);
        }
      }
      if ((this.needsInitialSync) && (this.playlist != null) && (this.audioService != null)) {
        boolean bool1 = this.playlist.matches(this.audioService.getPlaylist());
        // On a fresh start, track 0 plays only if the service is stopped, or paused on a different
        // playlist. A matching paused playlist stays paused.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1))) {
          playTrackAt(0);
        }
        this.needsInitialSync = false;
      }
    }
  }

  /**
   * The stored preference wins, and a missing key gives OFF. The fallbacks below apply only if
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", 0);
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (this.playlist != null) {
        localRepeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        localRepeatMode = this.audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }

  /**
   * Same rule as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity", 0);
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (localShuffleMode == null) {
      if (this.playlist != null) {
        localShuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        localShuffleMode = this.audioService.getShuffleMode();
      } else {
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return localShuffleMode;
  }

  /**
   * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which is
   * stored as 0. The player state and current index are saved alongside the scroll position.
   */
  private void saveListState() {
    if (this.layoutManager != null) {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null) {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists and holds a playlist matching this activity's. Most controls
   * act on the service only in that case.
   */
  private boolean isPlayingPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the result is always true
   * there.
   */
  private boolean canWriteSettings()
  {
    boolean bool = true;
    if (Build.VERSION.SDK_INT >= 23) {
      bool = Settings.System.canWrite(this);
    }
    return bool;
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * Before the options menu exists there is no item to animate, so the request is kept in
   * showRefreshProgress and onCreateOptionsMenu replays it.
   */
  private void showRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.showRefreshProgress = false;
    } else {
      this.showRefreshProgress = true;
    }
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.showRefreshProgress = false;
  }

  /**
   * The seek bar is looked up each time because onStop clears it. It is enabled only while the
   * service plays this activity's playlist, and a duration of -1 shows "0:00". The title is read
   * from the service only when trackTitleView was cleared.
   */
  private void refreshPlaybackUi() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            setTrackTitleText(this.audioService.getNowPlayingText());
          }
          int i = this.audioService.getPosition();
          if (i != -1) {
            this.seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int j = this.audioService.getDuration();
          if (j != -1)
            setTotalTimeText(TimeFormatter.format(j));
          else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
            // Only user drags seek, and only while the service plays this playlist. Calls to
            // setProgress from code arrive here with fromUser false.
            if ((paramAnonymousBoolean) && (Audio264685.this.audioService != null)) {
              if (Audio264685.this.isPlayingPlaylist())
                Audio264685.this.audioService.seekTo(paramAnonymousInt);
              Audio264685.this.setCurrentTimeText(TimeFormatter.format(paramAnonymousInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
          }
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
          }
        });
        updatePlayControls(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager saves whatever playlist is registered as current, so ours is registered first.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.SAVE", null, this, Audio264685_PlaylistManager.class);
    localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", "Audio264685_playlist.json");
    Audio264685_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  @Override
  public final void onTrackClick(int paramInt) {
    // Negative indexes carry no row and are ignored.
    if (paramInt >= 0) {
      playTrackAt(paramInt);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    // Track info is offered only for a real item, and ringtone also needs telephony. Each entry
    // carries the track index as its item id, so onContextItemSelected can find the item.
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt))) {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    // 50 is the code used by promptWriteSettings. The result code is not used; the grant is
    // checked directly, and a refusal ends the pending flow.
    if (paramInt1 == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          startSaveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the service this playlist and starts at its current index, or at 0 without a
   * playlist. Prev and next go through the service only when it plays this playlist. Otherwise
   * they move this playlist's own index and redraw the list.
   */
  @Override
  public void onClick(View paramView) {
    if (paramView != null) {
      int i = paramView.getId();
      if (i == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Class localClass = this.audioService.getClass();
          Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, localClass);
          int j = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", j);
          localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.pause) {
        if (this.audioService != null) {
          Class localClass1 = this.audioService.getClass();
          Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, localClass1);
          startService(localIntent1);
        }
      }
      else if (i == R.id.stop) {
        if (this.audioService != null) {
          Class localClass2 = this.audioService.getClass();
          Intent localIntent2 = new Intent(this.audioService.getStopAction(), null, this, localClass2);
          startService(localIntent2);
        }
      }
      else if (i == R.id.prev) {
        if (isPlayingPlaylist()) {
          Class localClass3 = this.audioService.getClass();
          Intent localIntent3 = new Intent(this.audioService.getPrevAction(), null, this, localClass3);
          startService(localIntent3);
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i == R.id.next) {
        if (isPlayingPlaylist()) {
          Class localClass4 = this.audioService.getClass();
          Intent localIntent4 = new Intent(this.audioService.getNextAction(), null, this, localClass4);
          startService(localIntent4);
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (i == R.id.indicator_shuffle) {
        Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
        if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (i == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode) {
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
   * Group ids select the action. As added in onCreateTrackContextMenu, 1 is ringtone, 2
   * notification sound, 3 alarm, 4 share and 6 track info; 11 to 19 are the cache and playback
   * actions below. The item id carries the track's playlist index. An item id of -1 carries no
   * track and goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    int j = paramMenuItem.getItemId();
    if (j != -1) {
      switch (paramMenuItem.getGroupId()) {
      default:
        return super.onContextItemSelected(paramMenuItem);
      // Setting a sound needs the system-settings write grant first and the external storage
      // permission second. Both paths end in setAsSound.
      case 1:
        if (this.ringtoneEnabled) {
          if (canWriteSettings())
            startSaveWithPermission(1, j);
          else
            promptWriteSettings(1, j);
        }
        break;
      case 2:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings())
            startSaveWithPermission(2, j);
          else
            promptWriteSettings(2, j);
        }
        break;
      case 3:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings())
            startSaveWithPermission(3, j);
          else
            promptWriteSettings(3, j);
        }
        break;
      case 4:
        Intent localIntent = null;
        if (this.shareEnabled) {
          if (this.playlist != null) {
            AudioItem localAudioItem = this.playlist.getItem(j);
            if (localAudioItem != null) {
              String str = buildNowPlayingText(localAudioItem);
              if (str.length() == 0) {
                str = getString(R.string.listening_to, new Object[] { AppInfoHelper.getAppName(this, this.defaultColor) });
              }
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (localIntent != null)
            startActivity(localIntent);
        }
        break;
      // 11 and 12 both download the item; live streams and items that are not cacheable are
      // skipped. They differ only in the autoplay flag, which is true for 11. With the cache
      // service bound the call is direct; otherwise the same request goes out as a DOWNLOAD
      // intent.
      case 11:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(j);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(localAudioItem.uri, false, true);
            } else {
              Intent localIntent1 = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent1.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", localAudioItem.uri);
              localIntent1.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
              startService(localIntent1);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(j);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(localAudioItem.uri, false, false);
            } else {
              Intent localIntent2 = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent2.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", localAudioItem.uri);
              localIntent2.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
              startService(localIntent2);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem localAudioItem = this.playlist.getItem(j);
          if (localAudioItem != null)
            this.audioCacheService.cancelDownload(localAudioItem.uri);
        }
        break;
      // Deletes the cached copy, either directly or through a DELETE intent when the cache service
      // is not bound.
      case 19:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(j);
          if (localAudioItem != null)
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(localAudioItem.uri);
            } else {
              Intent localIntent3 = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", localAudioItem.uri);
              startService(localIntent3);
            }
        }
        break;
      // Restarts a track from zero. If the row is the current track of the playlist the service is
      // playing, the player seeks to 0. In either case the cache's saved position for the item is
      // reset when the cache service is bound. The list redraws only when one of these happened.
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean bool1 = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j));
          int l = 0;
          if (bool1) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            l = 1;
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(j), 0);
            }
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(j), 0);
            l = 1;
          }
          if (l != 0) {
            RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
            if (localAdapter1 != null)
              localAdapter1.notifyDataSetChanged();
          }
        }
        break;
      // 17 stops and 16 pauses, but only when the row is the current track of the playlist the
      // service is playing. Other rows are ignored.
      case 17:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean bool2 = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j));
          if (bool2) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Class localClass4 = this.audioService.getClass();
            Intent localIntent5 = new Intent(this.audioService.getStopAction(), null, this, localClass4);
            startService(localIntent5);
          }
        }
        break;
      case 16:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean bool3 = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j));
          if (bool3) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Class localClass3 = this.audioService.getClass();
            Intent localIntent4 = new Intent(this.audioService.getPauseAction(), null, this, localClass3);
            startService(localIntent4);
          }
        }
        break;
      // 15 and 14 both start the chosen track.
      case 15:
        playTrackAt(j);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 14:
        playTrackAt(j);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // The item must be parked before showDialog(3), because onPrepareDialog reads
      // pendingTrackItem to start the lookup.
      case 6:
        if (this.playlist != null) {
          AudioItem localAudioItem = this.playlist.getItem(j);
          if (localAudioItem != null) {
            localAudioItem.trackType.isLiveStream();
            this.pendingTrackItem = localAudioItem;
            showDialog(3);
          }
        }
        break;
      }
      bool = true;
    } else {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }

  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);

    setToolbarTitle(R.string.Audio264685_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, which leaves the inflated root's own id in place rather than giving it a
      // new one.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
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
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.defaultColor == -1) {
      this.defaultColor = AppInfoHelper.getAppNameResId(this);
    }

    boolean showTrackInfo = false;
    if (paramBundle != null) {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastErrorHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // Either an open info dialog or an unfinished lookup counts.
      showTrackInfo = (this.showingTrackInfo | this.pendingTrackItem != null);
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      this.showRefreshProgress = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }

    // A saved state means the activity is being recreated, so only a fresh start sets this flag.
    // It starts track 0 once, at the first moment when both the playlist and the bound service
    // exist. That moment can come in refreshPlaylistView or in onServiceConnected, and both clear
    // the flag after use.
    this.needsInitialSync = (paramBundle == null);

    // If the playlist manager is already loading, no second load is started; the result arrives
    // through PlaylistManagerReceiver. Otherwise expandable playlists load the saved JSON file,
    // and fixed ones are built straight from the resource arrays.
    if (!Audio264685_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264685_track_types, R.array.Audio264685_track_files);

      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // 86400000 ms is 24 hours, passed as the maximum age for the saved playlist file. 0 is
        // passed instead when track info was showing or being fetched.
        long l = 86400000L;
        if ((this.showingTrackInfo) || (showTrackInfo)) {
          l = 0L;
        }
        loadPlaylistFile(l);
      } else {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.key = "Audio264685/playlist_746507_245788_264685";
        localPlaylistExpander = localPlaylistExpander.withResources(this, R.array.Audio264685_track_files, R.array.Audio264685_track_titles, R.array.Audio264685_track_descriptions, R.array.Audio264685_track_types);
        localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getPlaylistMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.className = getClass().getName();
        this.playlist = localPlaylistExpander.build();
        refreshPlaylistView();
      }
    } else {
      // After recreation these flags were restored from the bundle, so they are recomputed only on
      // a fresh start.
      if (paramBundle == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264685_track_types, R.array.Audio264685_track_files);

        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio264685_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.attach(this, localLinearLayout);
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    applyToolbarColors(-1);
  }

  /**
   * Dialog 2 shows the gathered track info. Dialog 3 is an indeterminate progress dialog shown
   * while that info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt) {
    Dialog localDialog;
    switch (paramInt)
    {
    default:
      localDialog = super.onCreateDialog(paramInt);
      break;
    case 2:
      // The inflated view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
      // read its scroll position.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localDialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            Audio264685.this.showingTrackInfo = false; } } )
        .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          Audio264685.this.showingTrackInfo = false; } } )
        .create();

      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          // Cancelling the progress dialog cancels the fetch and clears the pending item, so a
          // recreated activity does not restart it. removeDialog makes the next showDialog(3)
          // build a fresh dialog.
          if (Audio264685.this.trackInfoTask != null) {
            Audio264685.this.trackInfoTask.cancel(true);
            Audio264685.this.trackInfoTask = null;
            Audio264685.this.pendingTrackItem = null;
            Audio264685.this.removeDialog(3);
          }
        }
      });
      localDialog = localProgressDialog;
    }

    return localDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    MenuItem localMenuItem;
    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
    if (this.shareMenuEnabled) {
      localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null) {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A spinner request made before the
    // menu existed is replayed here.
    if (this.needRefreshAction) {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.showRefreshProgress) {
        showRefreshAction();
      }
    }
    else {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    boolean bool = super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);

    return bool;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The blinker posts to the main thread until it is stopped.
    if (this.titleBlinker != null) {
      this.titleBlinker.stop();
    }
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i = 1;
    switch (paramMenuItem.getItemId()) {
    default:
      i = 0;
      break;
    case R.id.share:
      String str = "";
      // The share text is the service's now-playing text when the service is prepared, ignoring
      // the no_track placeholder, with a remote item's file name appended. Otherwise it comes from
      // the playlist's current item. An empty result falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String strTrack = this.audioService.getNowPlayingText();
        if ((strTrack != null) && (strTrack.length() > 0) && (!strTrack.equals(getString(R.string.no_track)))) {
          str = getString(R.string.listening_to, new Object[] { strTrack });
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isDownloadable())) {
          if (str.length() > 0)
            str = str + " ";
          str = str + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        AudioItem currentItem = this.playlist.getCurrentItem();
        str = buildNowPlayingText(currentItem);
      }
      if (str.length() == 0) {
        str = getString(R.string.listening_to, new Object[] { AppInfoHelper.getAppName(this, this.defaultColor) });
      }
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str);
      startActivity(localIntent);
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop:
      if (this.audioService != null) {
        Class localClass = this.audioService.getClass();
        Intent localIntent1 = new Intent(this.audioService.getStopAction(), null, this, localClass);
        startService(localIntent1);
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        i = 0;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        i = 0;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        i = 0;
      }
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    }

    return (i != 0) || super.onOptionsItemSelected(paramMenuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position is saved on every pause so refreshPlaylistView can restore it.
    saveListState();
    this.retainingConfig = false;
  }

  /**
   * Runs on every showDialog, including the automatic re-show after recreation. For dialog 2 it
   * refills the view from the saved fields; for dialog 3 it starts the lookup for
   * pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2) {
      // Each section's heading, divider and text are shown together, or hidden together (GONE)
      // when the value is null or empty. Only the title falls back to a placeholder.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            localTextView1.setText(this.trackInfoTitle);
          else
            localTextView1.setText(getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (localView1 != null)
            localView1.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null) {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(0);
          }
        } else {
          if (localView1 != null)
            localView1.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (localView3 != null)
            localView3.setVisibility(0);
          if (localView4 != null)
            localView4.setVisibility(0);
          if (localTextView3 != null) {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(0);
          }
        } else {
          if (localView3 != null)
            localView3.setVisibility(8);
          if (localView4 != null)
            localView4.setVisibility(8);
          if (localTextView3 != null) {
            localTextView3.setVisibility(8);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (localView5 != null)
            localView5.setVisibility(0);
          if (localView6 != null)
            localView6.setVisibility(0);
          if (localTextView4 != null) {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(0);
          }
        } else {
          if (localView5 != null)
            localView5.setVisibility(8);
          if (localView6 != null)
            localView6.setVisibility(8);
          if (localTextView4 != null) {
            localTextView4.setVisibility(8);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (localView7 != null)
            localView7.setVisibility(0);
          if (localView8 != null)
            localView8.setVisibility(0);
          if (localTextView5 != null) {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(0);
          }
        } else {
          if (localView7 != null)
            localView7.setVisibility(8);
          if (localView8 != null)
            localView8.setVisibility(8);
          if (localTextView5 != null) {
            localTextView5.setVisibility(8);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (localView9 != null)
            localView9.setVisibility(0);
          if (localView10 != null)
            localView10.setVisibility(0);
          if (localTextView6 != null) {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(0);
            // The scroll is posted so it runs after layout, when the content height is known. It
            // restores trackInfoScrollY saved in onSaveInstanceState, or 0 for freshly fetched
            // info.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                    localScrollView.scrollTo(0, Audio264685.this.trackInfoScrollY);
                  } } );
          }
        }
        else {
          if (localView9 != null)
            localView9.setVisibility(8);
          if (localView10 != null)
            localView10.setVisibility(8);
          if (localTextView6 != null)
            localTextView6.setVisibility(8);
        }
      }
    } else if (paramInt == 3) {
      // There are three lookups. Live streams query stream metadata, but only when the address
      // differs from lastErrorHtml. Assets are read through an asset file descriptor. Everything
      // else goes to FileInfoTask by file name. Each lookup ends in a callback that removes dialog
      // 3 and shows dialog 2.
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null) {
        if (localAudioItem.trackType.isLiveStream()) {
          if (isNewErrorHtml(localAudioItem.uri)) {
            this.pendingTrackItem = localAudioItem;
            MetadataFetchTask.DownloadCallback local16 = new MetadataFetchTask.DownloadCallback() {
              @Override
              public final void onDownloaded(StreamMetadata paramAnonymousResult) {
                Audio264685.this.showTrackInfo(localAudioItem, paramAnonymousResult);
              }

              @Override
              public final void onError(String paramAnonymousUrl, int paramAnonymousCode) {
                // A status page that answered badly (-1, -3) is not asked again; the progress
                // dialog gives way to the error toast.
                if ((paramAnonymousCode == -1) || (paramAnonymousCode == -3))
                  Audio264685.this.lastErrorHtml = paramAnonymousUrl;
                Audio264685.this.trackInfoTask = null;
                Audio264685.this.pendingTrackItem = null;
                Audio264685.this.handler.post(new TrackInfoErrorRunnable(Audio264685.this));
              }
            };
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(local16);
            this.trackInfoTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
          } else {
            // This is treated like a failed lookup: only the title and description are shown.
            showTrackInfo(localAudioItem, StreamMetadata.empty());
          }
        }
        else {
          this.pendingTrackItem = localAudioItem;
          TrackInfoCallback local17 = new TrackInfoCallback() {
            @Override
            public final void onTrackInfo(final TrackInfo paramInfo) {
              // Unreadable tags (null) leave the fields blank.
              final String paramTitle = paramInfo != null ? paramInfo.title : "";
              final String paramArtist = paramInfo != null ? paramInfo.artist : "";
              final String paramAlbum = paramInfo != null ? paramInfo.album : "";
              final String paramYear = paramInfo != null ? paramInfo.year : "";
              // The fields are cleared here and the UI work is posted to the handler.
              Audio264685.this.trackInfoTask = null;
              Audio264685.this.pendingTrackItem = null;
              if (Audio264685.this.handler != null)
                Audio264685.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio264685.this.removeDialog(3);
                    // An empty tag title falls back to the playlist title.
                    if ((paramTitle != null) && (paramTitle.length() > 0))
                      Audio264685.this.trackInfoTitle = paramTitle;
                    else
                      Audio264685.this.trackInfoTitle = localAudioItem.title;
                    Audio264685.this.trackInfoArtist = paramArtist;
                    Audio264685.this.trackInfoAlbum = paramAlbum;
                    Audio264685.this.trackInfoYear = paramYear;
                    Audio264685.this.trackInfoShoutcast = "";
                    Audio264685.this.trackInfoDescription = localAudioItem.description;
                    Audio264685.this.trackInfoScrollY = 0;
                    Audio264685.this.showingTrackInfo = true;
                    Audio264685.this.showDialog(2);
                  }
                });
            }
          };

          if (localAudioItem.isAsset()) {
            AssetMetadataTask localAssetInfoTask = new AssetMetadataTask(local17);
            this.trackInfoTask = localAssetInfoTask;
            try {
              String str = localAudioItem.uri;
              // Asset paths are relative to the playlist folder when it has one. For example,
              // folder "audio" and file "a.mp3" open "audio/a.mp3"; a null or empty folder opens
              // "a.mp3".
              String folder = (this.playlist != null) ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
                str = folder + "/" + str;
              localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str) });
            }
            catch (IOException localIOException) {
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Audio264685.this.showTrackInfo(localAudioItem, StreamMetadata.empty());
                  }
                });
            }
          }
          else {
            FileInfoTask localArtworkTask = new FileInfoTask(local17);
            this.trackInfoTask = localArtworkTask;
            localArtworkTask.execute(new String[] { localAudioItem.uri });
          }
        }
      } else if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run() {
            Audio264685.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * Each time the menu opens, the submenu entries that match the stored modes are checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    int i = 1;
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null) {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null) {
        Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
        if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          i = R.id.shuffle_mode_off;
        }
        else {
          i = R.id.shuffle_mode_on;
        }
        MenuItem localMenuItem2 = localSubMenu1.findItem(i);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null) {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null) {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode) {
        default:
          i = R.id.repeat_mode_off;
          break;
        case ALL_TRACKS:
          i = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          i = R.id.repeat_mode_single;
          break;
        case OFF:
          i = R.id.repeat_mode_off;
        }

        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    boolean bool = super.onPrepareOptionsMenu(paramMenu);

    return bool;
  }

  /**
   * The request codes match startSaveWithPermission. A result of 0 is PERMISSION_GRANTED. An empty
   * result array counts as refused.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt) {
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAsSound(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAsSound(this.pendingTrackIndex, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAsSound(this.pendingTrackIndex, 4);
      break;
    }

    // These are cleared for every request code, including the ones passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On returning to this screen, an EXPANDED status expands again and a SAVED status reloads the
   * file with a 24-hour maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus localPlaylistStatus = Audio264685_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylistFile(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate. The scroll position is taken from the live
   * dialog view only while the info is showing; otherwise the key is absent and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);

    // A lookup in progress is saved so the recreated activity's dialog 3 starts it again.
    if (this.pendingTrackItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    paramBundle.putString("LastBad7Html", this.lastErrorHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // serviceBinding prevents a second bind while one is pending; only onStop resets it. Each
    // receiver is null-checked so it is registered once per start, and onStop unregisters and
    // clears it.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, 1);
    }
    if (this.stateReceiver == null) {
      IntentFilter localIntentFilter1 = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");

      this.stateReceiver = new AudioServiceReceiver();
      if (this.stateReceiver != null) {
        registerReceiver(this.stateReceiver, localIntentFilter1);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter localIntentFilter2 = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, localIntentFilter2);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter localIntentFilter3 = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, localIntentFilter3);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio264685_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    // Pairs with the bind in onStart. A service started through startService keeps running after
    // this unbind.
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
    // The cached views are cleared because the next onStart looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch, so the controls' background is left alone and only the colours are
    // updated.
    if (paramInt1 != -1) {
      this.toolbarSwatchColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarSwatchColor);
      }

    }

    applyToolbarColors(paramInt2);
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
   * Walks the playlist in the background and returns TRUE if any cache entry changed, so
   * onPostExecute redraws the list at most once. Cancellation is checked per item. Cached items
   * are marked unavailable when the cache is not usable or the file is gone. Queued items are
   * downloaded when downloading is allowed. A PLAYING or STREAMING state left on any track other
   * than the service's current one is reset to STOPPED. The current track's state mirrors the
   * service.
   */
  final class CacheRefreshTask extends AsyncTask
  {
    Audio264685 activity;

    CacheRefreshTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean bool1;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
        boolean bool2 = CachePolicy.isStorageReady();
        boolean bool3 = CachePolicy.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean bool5 = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is used so that no row
          // matches as the current track.
          AudioItem localCurrentItem = bool5 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.activity.playlist.size();
          bool1 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++) {
            AudioItem localAudioItem1 = this.activity.playlist.getItem(j);
            if (localAudioItem1 != null) {
              String str = localAudioItem1.uri;
              boolean bool4 = localAudioItem1.isSameTrack(localCurrentItem);
              if (this.activity.audioCacheService.contains(str))
              {
                CacheItem localCacheItem = this.activity.audioCacheService.getItem(str);
                if ((localCacheItem.available) && ((!bool2) || (!Audio264685.activityHasCachedFile(this.activity, str)))) {
                  this.activity.audioCacheService.setAvailable(str, false);
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                if ((bool3) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                  if ((localAudioItem1.isDownloadable()) && (!localAudioItem1.trackType.isLiveStream()))
                    this.activity.audioCacheService.download(localAudioItem1.uri, false, false); 
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!bool5) || (!bool4))) {
                  this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              if ((bool5) && (bool4)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.STREAMING);
                    bool1 = true;
                  } else {
                    this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.PLAYING);
                    bool1 = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.PAUSED);
                  bool1 = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only availability is checked.
          int i = this.activity.playlist.size();
          bool1 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++) {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(j);
            if (localAudioItem2 != null) {
              String str = localAudioItem2.uri;
              if (this.activity.audioCacheService.contains(str)) {
                CacheItem localCacheItem = this.activity.audioCacheService.getItem(str);
                if ((localCacheItem.available) && ((!bool2) || (!Audio264685.activityHasCachedFile(this.activity, str)))) {
                  this.activity.audioCacheService.setAvailable(str, false);
                  bool1 = true;
                }
              }
            }
          }
        }
      } else {
        if (this.activity.playlist != null) {
          AudioCacheService localAudioCacheService = this.activity.audioCacheService;
        }
        bool1 = false;
      }
      return new Boolean(bool1);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
      // Nothing is redrawn after a cancel or when no entry changed.
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && 
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      boolean bool = true;
      String str1 = paramIntent.getAction();
      if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // Decided before this.playlist is replaced. The loaded playlist is pushed to the service
        // only when the service is bound and either has no playlist or holds one matching the old
        // list.
        if ((Audio264685.this.audioService == null) || ((Audio264685.this.audioService.getPlaylist() != null) && (!Audio264685.this.audioService.getPlaylist().matches(Audio264685.this.playlist)))) {
          bool = false;
        }
        Playlist.RepeatMode localRepeatMode = Audio264685.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio264685.this.getPlaylistMode();
        Playlist localPlaylist2 = Audio264685_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null) {
          Audio264685.this.playlist = localPlaylist2;
          // The stored modes override whatever the file carried.
          Audio264685.this.playlist.repeatMode = localRepeatMode;
          Audio264685.this.playlist.shuffleMode = localShuffleMode;
          Audio264685.this.syncPlaylist(Audio264685.this.playlist);
          Audio264685.this.refreshPlaylistView();
          Audio264685.this.updateShuffleIcon(Audio264685.this.getPlaylistMode());
          Audio264685.this.updateRepeatIcon(Audio264685.this.getRepeatMode());
          Audio264685.this.savePlaylist();
          if (bool) {
            Audio264685.this.audioService.setPlaylist(Audio264685.this.playlist);
            Audio264685.this.audioService.startIndex = 0;
          }
          Audio264685.this.refreshPlaybackUi();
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
        if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
        {
          // With no saved file to load, the playlist is rebuilt by expanding.
          Audio264685.this.expandPlaylist();
        }
        else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1)) {
          // Same rule as for PLAYLIST_LOADED, decided before the playlist is replaced.
          if ((Audio264685.this.audioService == null) || ((Audio264685.this.audioService.getPlaylist() != null) && (!Audio264685.this.audioService.getPlaylist().matches(Audio264685.this.playlist)))) {
            bool = false;
          }
          Playlist.RepeatMode localRepeatMode = Audio264685.this.getRepeatMode();
          Playlist.ShuffleMode localShuffleMode = Audio264685.this.getPlaylistMode();
          Playlist localPlaylist2 = Audio264685_PlaylistManager.getCurrentPlaylist();
          if (localPlaylist2 != null) {
            Audio264685.this.playlist = localPlaylist2;
            Audio264685.this.playlist.repeatMode = localRepeatMode;
            Audio264685.this.playlist.shuffleMode = localShuffleMode;
            Audio264685.this.syncPlaylist(Audio264685.this.playlist);
            Audio264685.this.refreshPlaylistView();
            Audio264685.this.updateShuffleIcon(Audio264685.this.getPlaylistMode());
            Audio264685.this.updateRepeatIcon(Audio264685.this.getRepeatMode());
            if (bool) {
              Audio264685.this.audioService.setPlaylist(Audio264685.this.playlist);
              Audio264685.this.audioService.startIndex = 0;
            }
          }
          Audio264685.this.hideRefreshAction();
        }
        else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
        {
          // nothing to do once the playlist is saved
        }
        else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.ERROR".equals(str1)) {
          String str2 = paramIntent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
          if (str2 != null) {
            // valueOf throws on a status string that is not a PlaylistStatus name. Only an
            // expansion failure affects this screen, and it stops the refresh spinner.
            PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
            switch (localPlaylistStatus) {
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str = paramIntent.getAction();
      if (!"com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(str)) {
        "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(str);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String str1 = paramIntent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist, so playback
      // started from another screen leaves these controls alone.
      if (Audio264685.this.isPlayingPlaylist())
        if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(str1)) {
          String str3 = paramIntent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
          paramIntent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
          // valueOf throws on a null or unknown state string.
          switch (AudioService.PlaybackState.valueOf(str3)) {
          
          case Preparing:
            if (Audio264685.this.audioService != null) {
              Audio264685.this.setTrackTitleText(Audio264685.this.audioService.getNowPlayingText());
            }
            Audio264685.this.updatePlayControls(true);
            if ((Audio264685.this.titleBlinker != null) && (Audio264685.this.currentTimeView != null)) {
              Audio264685.this.titleBlinker.stop();
              Audio264685.this.currentTimeView.setVisibility(0);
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
              Audio264685.this.currentTimeView.setVisibility(0);
            }
            // The title is cleared on stop unless it already shows the no_track placeholder.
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
            Audio264685.this.refreshPlaybackUi();
            Audio264685.this.updatePlayControls(true);
            if ((Audio264685.this.titleBlinker != null) && (Audio264685.this.currentTimeView != null)) {
              Audio264685.this.titleBlinker.stop();
              Audio264685.this.currentTimeView.setVisibility(0);
            }
            break;
          default:
            break;
          }
          // The rows are redrawn after every state change so their playing markers follow.
          RecyclerView.Adapter localAdapter = Audio264685.this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(str1)) {
          if (Audio264685.this.seekBar != null) {
            int j = paramIntent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
            Audio264685.this.seekBar.setProgress(j);
            Audio264685.this.setCurrentTimeText(TimeFormatter.format(j));
          }
        } else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
          String str2 = paramIntent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder. Non-empty text is dropped while the
          // service is stopped, matching the clearing done on Stopped.
          if ((str2 != null) && (str2.length() != 0)) {
            if ((Audio264685.this.audioService != null) && (Audio264685.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && 
              (Audio264685.this.statusText != null) && (!Audio264685.this.statusText.equals(Audio264685.this.getString(R.string.no_track)))) {
              str2 = "";
            }
          } else {
            str2 = Audio264685.this.getString(R.string.no_track);
          }
          Audio264685.this.setTrackTitleText(str2);
        }
        else if ("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(str1)) {
          String str4 = paramIntent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
          if (str4 != null)
            Audio264685.this.setTrackTitleText(str4);
        }
    }
  }
}
