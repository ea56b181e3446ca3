/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat controls
 * and a seek bar, and drives a bound AudioService by sending it intents. The service is bound in
 * onStart and unbound in onStop, and three broadcast receivers registered in that same span report
 * playback state, ringtone results and playlist loads. Playlists that can be expanded are loaded,
 * expanded and saved by Audio264676_PlaylistManager; when it broadcasts, the new playlist replaces
 * the local one and is handed to the service. Shuffle and repeat modes are kept in a named
 * preferences file, while the list position and playback state go to the activity's own
 * preferences. The track context menu offers sharing, a track info dialog filled by background
 * tasks, cache downloads and deletes, and setting a track as ringtone, notification or alarm after
 * the settings and storage permission steps.
 */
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
import com.ralneto.laguqosidahmodernoffline.CacheItem.CacheState;
import com.ralneto.laguqosidahmodernoffline.Playlist.RepeatMode;
import com.ralneto.laguqosidahmodernoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio264676 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener, TrackInfoLoadedCallback.Owner {
	/**
	 * Key given to every PlaylistExpander built here, for the playlist built from resources in
	 * onCreate and for the one seeded in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio264676/playlist_746507_245788_264676";
	/**
	 * Playlist file name sent with each LOAD, SAVE and EXPAND request to the playlist manager.
	 */
	private static final String PLAYLIST_FILENAME = "Audio264676_playlist.json";
	/**
	 * Named preferences file that holds only the shuffle and repeat modes. List position and
	 * playback state go to getPreferences instead, which is a separate file.
	 */
	private static final String PREFS_FILENAME = "com.ralneto.laguqosidahmodernoffline.AudioActivity";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Extra that carries the track index in play intents sent to AudioService.
	 */
	private static final String TRACK_INDEX_KEY = "com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX";
	/**
	 * Extra that carries the player type. Every intent built here sets it to 0.
	 */
	private static final String PLAYER_TYPE_EXTRA_KEY = "com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE";
	/**
	 * Stays -1 until onCreate resolves the app name resource. The share paths use it for their
	 * fallback text.
	 */
	int appNameId = -1;
	/**
	 * Set true only when the activity is created without saved state. The first of
	 * onServiceConnected or refreshTrackList to see both a playlist and a bound service clears it,
	 * so track 0 is auto-played at most once.
	 */
	private boolean initialLoadPending;
	/**
	 * Display rotation recorded at the end of onCreate. Stays -1 if no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Set true when a configuration change retains the instance, and reset in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect.
	 * serviceBinding covers a bind request that is still pending, so onStart does not issue a
	 * second bindService.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its Refresh item. It is true only for playlists that can be
	 * expanded.
	 */
	private boolean needsRefreshAction;
	/**
	 * True while the track info dialog (id 2) should be shown. Its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private boolean cacheBound;
	private CacheServiceHolder cacheServiceHolder = null;
	private CacheCleanupTask cacheCheckTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description. onSaveInstanceState saves it and
	 * onPrepareDialog restores it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
	 * Parcelable so the fetch restarts after recreation, and cleared when the task ends or is
	 * cancelled.
	 */
	AudioItem fetchingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A URI that isDifferentFromLastHtml compares against. Live streams with this URI skip the
	 * metadata fetch, and the value is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheService audioCacheService;
	/**
	 * pendingType and pendingItemId hold the menu group (1 ringtone, 2 notification, 3 alarm) and
	 * the track index across the permission dialogs and system screens. A value of -1 means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;
	/**
	 * Replaced in every onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean autoPlayEnabled = true;
	/**
	 * One resolver shared by all instances. isParentReachable queries it.
	 */
	private static AndromoActivity.ParentResolver themeChecker = new AndromoActivity.ParentResolver();
	/**
	 * A single Toast that showToast reuses, so fast taps on the mode buttons replace the text
	 * rather than queueing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting tint for the controls. applyToolbarTheme overwrites both colors during onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Mirror of the text shown in the track title view. It is saved and restored, and the
	 * stopped-state handling compares it with the no_track string.
	 */
	private String statusText;
	/**
	 * Flipped on each blink tick. It tells the next tick whether to show or hide the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. The track info
	 * callbacks use it to reach the UI from background tasks.
	 */
	final Handler handler = new Handler();
	/**
	 * Binding callbacks for AudioService. On connect it adopts or supplies the playlist, syncs the
	 * seek bar and indicators, and may start the first track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder must be this app's ServiceBinder, because the service reference is read
			// from it.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// updateSeekBar runs only after audioService is set, since it returns early without a
			// service.
			updateSeekBar();
			// A service that is already paused makes the time label blink.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (null == oldPlaylist || oldPlaylist.size() == 0) { // The service has no playlist yet, so give it this one
						audioService.setPlaylist(playlist);
						// Resetting startIndex and turning off auto play keeps the service from
						// jumping to another track just because it was handed a playlist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(oldPlaylist)) {
						// Adopting the service's instance means the list and the service share one
						// Playlist object, so the current index and state shown match the service.
						// The adapter is then pointed at that object.
						playlist = oldPlaylist;
						// Make sure the player doesn't start a new track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
					// On a fresh start, playback of the first track is requested once here, when
					// the service is stopped or paused on another playlist, and the flag is
					// cleared so refreshTrackList does not repeat it.
					if (initialLoadPending) {
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(oldPlaylist))) {
							playTrackAt(0);
						}
						initialLoadPending = false;
					}
				}
			}
			// The indicators are read back from preferences rather than the service, so a mode
			// chosen while unbound still shows correctly.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	/**
	 * Binding callbacks for the cache service. On connect it stores the service and loads the
	 * cache data file named for this activity; on disconnect it drops the flags and the holder.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio264676_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceHolder = null;
		}
	};
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and the service. It returns
	 * TRUE when any entry changed, and onPostExecute then redraws the list. The activity field
	 * must be assigned before execute, because doInBackground reads it without a check.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio264676 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both policy flags are read once per run. If storage is not ready, every check
				// below treats the cached file as missing.
				final boolean cleanupEnabled = CachePolicy.isStorageReady();
				final boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current track counts only when the service is playing this
					// playlist. Otherwise the empty item is used, so no row matches it.
					boolean playlistMatchesService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistMatchesService) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					String uri;
					boolean isCurrentTrack;
					AudioItem track;
					final int count = activity.playlist.size();
					changed = false;
					// Cancellation is checked on every iteration, so cancel(true) from onStop
					// stops the loop at the next track.
					for (int i = 0; i < count && !isCancelled(); i++) {
						track = activity.playlist.getItem(i);
						if (track != null) {
							uri = track.uri;
							isCurrentTrack = track.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) { // The file has been requested before
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.available) {
									// Confirm that the file still exists
									boolean fileOK = cleanupEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (!fileOK) {
										activity.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}
								CacheState state = cacheItem.state;
								// When auto download is enabled, a queued entry is sent to the
								// download again, but only for downloadable tracks that are not
								// live streams.
								if (queueEnabled && state == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistMatchesService || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. Each of these sets changed, so
							// the list is redrawn on every run while a track is active.
							if (playlistMatchesService && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // The audio service is not bound, so only check the cached files
					AudioItem track;
					String uri;
					final int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						track = activity.playlist.getItem(i);
						if (track != null) {
							uri = track.uri;
							if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).available) {
								boolean fileOK = cleanupEnabled && activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
								if (!fileOK) {
									activity.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// Always a non-null Boolean, which lets onPostExecute unbox it without a check.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			// A cancelled task never touches the list, even if it finished its loop.
			if (!isCancelled() && changedResult) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Each tick applies the current flag and then flips it. Because blinkVisible starts false, the
	 * first tick after start hides the time and the next one shows it.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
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
	 * Moves the seek bar and the time label to the service position, then reposts itself one
	 * second later only while the service is playing. Playback stopping therefore ends the loop on
	 * its own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						// A position of -1 also goes to setProgress, which clamps it to 0 as
						// ProgressBar does, and the label shows 0:00.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this activity's playlist to the service, even when it was
					// playing another one, and starts at the playlist's current index (0 when
					// there is none).
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(TRACK_INDEX_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(PLAYER_TYPE_EXTRA_KEY, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, prev and next go through the service.
				// Otherwise only the local cursor moves and the list is redrawn to show the new
				// selection.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between two states. Repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then OFF again, each step showing a toast.
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// A negative index means there is no valid row, and it is ignored.
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Each entry's item id carries the track index, which onContextItemSelected reads back
		// with getItemId. The group id selects the action: 6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item. A null item gets the
				// generic header and no info entry.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices that report telephony.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds a string from an AudioItem suitable for a share message.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// With no title, the text is the URI alone (or empty) and gets no metadata or link
			// suffix.
			if (title == null || title.length() == 0) {
				String uri = audioItem.uri;
				if (uri == null || uri.length() == 0) {
					title = "";
				} else {
					title = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Present parts go in parentheses, separated by commas, in the order artist,
				// album, year. For example title T, artist A, no album, year Y gives "T (A, Y)". A
				// downloadable item then gets a space and its URI appended.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isDownloadable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
			nowPlayingText = title;
		}
		// Even empty text is wrapped in the listening_to format.
		return getString(R.string.listening_to, nowPlayingText);
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types are accepted. Any other value throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the device is still treated as a phone, so ringtone entries
		// stay offered.
		if (telephonyManager == null) {
			return true; // Assume telephony when the service is not available
		}
		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M the write-settings permission is granted at install time, so the check
		// always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestStoragePermissionForType(int type, int id) {
		// The pair is stored first because the permission result arrives later in
		// onRequestPermissionsResult, which reads pendingItemId. The request code is the type
		// itself (1 to 3).
		pendingType = type;
		pendingItemId = id;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, a confirm dialog is shown first. Cancel, dismiss or any
				// button other than OK clears the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio264676.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// When permission is already held, the action runs at once: 1 maps to ringtone, 2 to
			// notification, 3 to alarm. The pending pair is then cleared.
			switch (type) {
				case 1:
					setAsRingtoneOrSound(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the user to grant write-settings in the system screen. onActivityResult with request
	 * code 50 picks up the stored pair and continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int id) {
		pendingType = type;
		pendingItemId = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app directly.
						grantIntent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
						startActivityForResult(grantIntent, 50);
						break;
					default:
						pendingType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, and callers tell them apart by the which argument.
	 * Dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		boolean handled = false;
		// An item id of -1 carries no track index, so super handles it. A group not listed below
		// also returns super's result directly.
		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneMenuEnabled) {
						// The write-settings check comes before the storage request. Without write
						// access, the storage step is deferred until onActivityResult.
						if (canWriteSettings()) {
							requestStoragePermissionForType(1, menuItemIndex);
						} else {
							requestWriteSettingsPermission(1, menuItemIndex);
						}
					}
					handled = true;
					break;
				case 2: // Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForType(2, menuItemIndex);
						} else {
							requestWriteSettingsPermission(2, menuItemIndex);
						}
					}
					handled = true;
					break;
				case 3: // Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForType(3, menuItemIndex);
						} else {
							requestWriteSettingsPermission(3, menuItemIndex);
						}
					}
					handled = true;
					break;
				case 4: { // Share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(menuItemIndex);
							if (selectedItem != null) {
								String nowPlaying = getNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) {
									// This fallback to the app name applies when the built text
									// comes out empty.
									nowPlaying = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
								}
								String subject = nowPlaying;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);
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
				}
				case 6: // Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemIndex);
						if (trackItem != null) {
							trackItem.trackType.isLiveStream();
							// The item is stored before showDialog(3) because onPrepareDialog for
							// id 3 reads fetchingAudioItem to start the fetch.
							fetchingAudioItem = trackItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11: // Download and play
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(menuItemIndex);
						// Downloads apply only to downloadable items that are not live streams.
						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent starts it with AUTOPLAY set to true.
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12: // Download only
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(menuItemIndex);
						// Same as above, but with auto play turned off.
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				case 13: // Cancel download
					// Cancelling a download needs the bound cache service; without it the entry
					// does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem queueItem = playlist.getItem(menuItemIndex);
						if (queueItem != null) {
							audioCacheService.cancelDownload(queueItem.uri);
						}
					}
					handled = true;
					break;
				case 14: // Play
					playTrackAt(menuItemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrackAt(menuItemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16: // Pause
					// Pause and stop act only if the service holds this playlist and the chosen
					// row is its current index, so they never affect a different track.
					if (audioService != null && playlist != null) {
						Playlist playbackPlaylist = audioService.getPlaylist();
						boolean playingCurrentTrack = playlist.matches(playbackPlaylist) && playlist.isCurrentIndex(menuItemIndex);
						if (playingCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						Playlist playbackPlaylist = audioService.getPlaylist();
						boolean playingCurrentTrack = playlist.matches(playbackPlaylist) && playlist.isCurrentIndex(menuItemIndex);
						if (playingCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				case 18: // Reset progress
					if (audioService != null && playlist != null) {
						Playlist playbackPlaylist = audioService.getPlaylist();
						// Resetting the row that is currently playing also seeks the service to 0.
						// Any other row only has its cached progress zeroed, and that needs the
						// cache service.
						boolean resetAudioService = playlist.matches(playbackPlaylist) && playlist.isCurrentIndex(menuItemIndex);
						boolean changed = false;
						if (resetAudioService) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19: // Delete file
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(menuItemIndex);
						if (deleteItem != null) {
							// With the cache service bound it deletes the file directly; otherwise
							// a DELETE intent carries the URI to it.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(deleteItem.uri);
							} else {
								Intent fileIntent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								fileIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", deleteItem.uri);
								startService(fileIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which sets the content view and toolbar.
		setToolbarTitle(R.string.Audio264676_activity_title);
		View view = null;

		// Inflate the music_controls and attach the click listeners
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its layout.
			// onToolbarSwatchReady looks the controls up by that id.
			stub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub so no empty space is left in the layout.
			view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields may already be set by updatePlayPauseButtons, so each is looked up
		// only when null.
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
		// The layout must contain the recycler, because it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfoHelper.getAppNameResId(this);
		}
		boolean fetchingTrackInfo;
		// Restores the track info dialog state, status text and refresh flags. fetchingTrackInfo
		// is true when a fetch was pending or the dialog was showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			fetchingAudioItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			fetchingTrackInfo = fetchingAudioItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			fetchingTrackInfo = false;
		}
		// Only a fresh start arms the auto play of track 0. After recreation the current playback
		// is left alone.
		initialLoadPending = savedInstanceState == null;
		// With the manager idle, an expandable playlist is loaded from its file, and the
		// PLAYLIST_LOADED broadcast fills the list later. A fixed playlist is built from resources
		// right away. With the manager busy, its next broadcast delivers the playlist.
		if (!Audio264676_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio264676_track_types, R.array.Audio264676_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// The argument is a maximum age in milliseconds: 86400000 ms, which is 24 hours,
				// normally, and 0 while track info is being shown or fetched.
				loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
			} else {
				// Builds the playlist from resource arrays and applies the saved shuffle and
				// repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_ID;
				expander = expander.withResources(this, R.array.Audio264676_track_files, R.array.Audio264676_track_titles, R.array.Audio264676_track_descriptions, R.array.Audio264676_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio264676_track_types, R.array.Audio264676_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio264676_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Set the hardware volume controls to control the media volume
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);
		// Only the rotation is recorded from the display.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the accent from the toolbar theme, until
		// onToolbarSwatchReady supplies a color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: // Track info
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
							 .setView(trackInfoView)
							 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
							 .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
							 .create();
				break;
			case 3: // Getting track info
				ProgressDialog connectingDialog = new ProgressDialog(this);
				dialog = connectingDialog;
				connectingDialog.setMessage(getString(R.string.getting_track_info));
				connectingDialog.setIndeterminate(true);
				connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes dialog 3.
						// Removing it makes the next showDialog(3) create a new dialog, and
						// onPrepareDialog starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							fetchingAudioItem = null;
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, the share item is forced into the toolbar with the share icon. Otherwise
		// it is removed.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshIndicator();
			}
		} else { // This is not a playlist that can be expanded, so remove the Refresh button from the toolbar
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's own overload with the inflater and a false flag.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinker posts to the main thread until it is stopped.
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		// Cancelling the fetch stops callbacks into a destroyed activity. The references are
		// dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		fetchingAudioItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.refresh:
				// Saves the list position and state before asking the manager to expand the
				// playlist.
				savePreferences();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				String nowPlaying = "";
				// With a track in the service, the share text is its now-playing text (skipping
				// the no_track string) plus the URI if downloadable. Otherwise it is built from
				// the local current item, and if still empty, from the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isDownloadable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appNameId));
				}
				String subject = nowPlaying;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu apply only when a playlist exists. The toolbar
				// button path has no such check.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		// Items not handled here go to super.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving in onPause keeps the list position even if the process is killed after leaving
		// the screen.
		savePreferences();
		retainingInstance = false;
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// False for a null URI. Otherwise true unless the URI equals lastBadHtml exactly.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public void clearTrackInfoRequest() {
		trackInfoTask = null;
		fetchingAudioItem = null;
	}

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
	 * May be called from a background task, so the dialog work is posted to the main thread. The
	 * task references are cleared right away so no later cancel targets a finished task.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		fetchingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog appears, so both are
					// never on screen together.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields from the item and, for live streams, from the stream metadata. Artist,
	 * album and year are always blanked, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// The empty metadata is detected by reference, so only the instance returned by
		// StreamMetadata.empty() counts as empty.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// With a song title, both titles are shown separated by a blank line. For example
				// item title T and song title S give T, an empty line, then S.
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title still shows a placeholder, so the title section is never
					// hidden.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is restored in a post, so it runs after the new text has
							// been laid out.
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream metadata unless the URI equals lastBadHtml, in which case
			// the dialog opens with empty metadata. Assets are read through a file descriptor, and
			// other tracks by URI on a FileInfoTask.
			AudioItem item = fetchingAudioItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						fetchingAudioItem = item;
						TrackInfoDownloadListener handler2 = new TrackInfoDownloadListener(this, item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(handler2);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					fetchingAudioItem = item;
					TrackInfoLoadedCallback handler3 = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(handler3);
						trackInfoTask = assetMetadataTask;
						try {
							String filePath = item.uri;
							String parentFolder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset path. For
							// example folder music and URI a.mp3 give music/a.mp3.
							if (parentFolder != null) {
								if (!"".equals(parentFolder)) {
									filePath = parentFolder + "/" + filePath;
								}
							}
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							fetchingAudioItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(handler3);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item there is nothing to fetch, so an error runnable is posted.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleModeSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int itemId;
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
				MenuItem subMenuItem = repeatModeSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the type passed to requestPermissions (1 to 3), and the track comes
		// from pendingItemId. The pending pair is cleared afterwards whether the permission was
		// granted or not.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		// When the user returns, an expandable playlist is refreshed: expanded again if its last
		// status was EXPANDED, or reloaded with a 24-hour maximum age if it was SAVED.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio264676_PlaylistManager.getStatus(this);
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
		// Marks that a configuration change is retaining this instance. onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending. onCreate uses its presence to restart
		// the fetch.
		if (fetchingAudioItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, fetchingAudioItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read from the live view here, so the saved value is current and
				// not the one last restored.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needsRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The play mode default is read again on each start, so changes made elsewhere apply.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds at most once per start. The START intent sent with the bind also carries player
		// type 0.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE_EXTRA_KEY, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if its field is null. onStop unregisters it and nulls
		// the field, so each start-stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Without a bound service this does nothing. onServiceConnected calls it again once the
		// service is bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio264676_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache pass is cancelled so it stops touching the list once the activity is no longer
		// visible.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		// The service is unbound when it was bound or its connection is still pending. Both flags
		// are reset so onStart can bind again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Dropping the cached views makes setTrackTitleText and updateSeekBar look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	/**
	 * Receives playback broadcasts from AudioService. Every broadcast is ignored while the service
	 * holds a playlist other than this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (currentPlaylistPlaying) {
				if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
					intent.getIntExtra(PLAYER_TYPE_EXTRA_KEY, 0);
					// valueOf throws if the state extra is missing or names no constant.
					switch (PlaybackState.valueOf(state)) {
						// While preparing, the new title shows, the pause button appears, blinking
						// stops and the time resets to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null) {
								if (currentTimeView != null) {
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								if (currentTimeView != null) {
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// When stopped, the title is blanked unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null) {
								if (currentTimeView != null) {
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Pausing shows the play button and starts the time label blinking until
						// the next state change.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list so the row markers follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int playbackPosition = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(playbackPosition);
						setCurrentTimeText(TimeFormatter.format(playbackPosition));
					}
				} else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null) {
							PlaybackState state = audioService.getPlaybackState();
							if (state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitleText(nowPlayingText);
				} else if ("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title only when the broadcast includes one.
					String message = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitleText(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service's playlist equals the local one, its current index is kept as
				// it is.
				if (!oldPlaylist.isEqualTo(playlist)) {
					// If the service is playing an unrelated playlist, it keeps that playlist and
					// nothing is handed over.
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					int playlistPosition = oldPlaylist.getCurrentIndex();
					// When the old index is -1 or no longer points at the service's current item,
					// the current item is looked up in the new playlist, first as an item and then
					// by URI. If neither is found the position stays -1.
					if (playlistPosition == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							playlistPosition = newPlaylist.indexOf(currentAudioItem);
							if (playlistPosition == -1) {
								playlistPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						} else {
							playlistPosition = -1;
						}
					}
					// Only a valid position is applied. Otherwise the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(playlistPosition)) {
						newPlaylist.setCurrentIndex(playlistPosition);
					}
				}
				// The playback state is copied, so the list shows the service's state for the new
				// playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached both after the checks above and when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives results from the playlist manager. LOADED and EXPANDED swap in the manager's
	 * playlist, NOT_LOADED asks for an expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is checked against the old local playlist before it is replaced. A
				// service with no playlist also counts as matching.
				boolean playlistMatchesService = false;
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (null == oldPlaylist || oldPlaylist.matches(playlist)) {
						playlistMatchesService = true;
					}
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio264676_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved preferences override whatever modes the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded playlist is written back through savePlaylist. The EXPANDED branch
					// skips this, since the expand request was sent with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the blinking time label is
					// restored as well.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatchesService = false;
				if (audioService != null) {
					final Playlist oldPlaylist = audioService.getPlaylist();
					if (null == oldPlaylist || oldPlaylist.matches(playlist)) {
						playlistMatchesService = true;
					}
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio264676_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshIndicator();
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the statusText field. The extra names a
				// PlaylistStatus constant, and valueOf throws for any other value.
				String statusText = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built without withResources. The resource array ids
		// then travel in the intent for the manager to expand, and the spinner is shown while it
		// works.
		Intent refreshIntent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264676_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio264676_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264676_track_files);
		refreshIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264676_track_titles);
		refreshIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264676_track_descriptions);
		refreshIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264676_track_types);
		refreshIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		refreshIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		showRefreshIndicator();
	}

	private void showRefreshIndicator() {
		// If the menu item does not exist yet, the request is remembered in refreshInProgress and
		// replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void savePreferences() {
		// Stores the first fully visible row (0 when there is none) plus the playlist's state and
		// current index. commit writes before returning.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE intent starts,
	 * because the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.action.SAVE", null, this, Audio264676_PlaylistManager.class);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio264676_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the indicator, persists it,
	 * and shows the message if one is given. A null message, as from the options menu, shows no
	 * toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local playlist is shuffled when shuffle turns on. The service's playlist is shuffled
	 * too, unless isEqualTo reports it equal to the local one, in which case it keeps its order.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist oldPlaylist;
		if (audioService != null) {
			oldPlaylist = audioService.getPlaylist();
		} else {
			oldPlaylist = null;
		}
		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean forceShuffle;
				if (playlist != null) {
					forceShuffle = !oldPlaylist.isEqualTo(playlist);
				} else { // Without a local playlist, always shuffle the service's playlist
					forceShuffle = true;
				}
				if (forceShuffle) {
					oldPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// Nothing is shown for a null or empty message.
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

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service's playlist matches the local one, whether audio is playing,
		// paused or stopped. A null local playlist or a missing service gives false.
		if (audioService != null) { // Check whether the bound AudioService is playing this activity's playlist
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playlist != null) {
				if (playlist.matches(playingPlaylist)) {
					return true;
				}
			}
		}
		return false;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause appears only while playing and while
		// the service holds this playlist.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyToolbarTheme(int primaryLightColor) {
		// -1 takes the accent from the toolbar theme's text color, and any other value is used as
		// the accent directly. The shuffle and repeat icons start with the inactive color derived
		// from the accent.
		if (primaryLightColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = primaryLightColor;
		}
		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentStatus = (TextView) findViewById(R.id.track_title);
		if (currentStatus != null) {
			currentStatus.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryLightColor) {
		// A primaryColor of -1 leaves the controls background as it was. The controls are found by
		// the id the inflated root kept in onCreate.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsGroup = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsGroup != null) {
				controlsGroup.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(primaryLightColor);
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enableSeekBar = false;
			// The bar is enabled only when the service holds this playlist. Its maximum is the
			// track duration, and the progress loop starts when the service is playing.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				enableSeekBar = true;
			}
			if (enableSeekBar) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed here only when its cached view was dropped, for
					// example by playTrackAt or onStop.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist.
						// Progress set by code never seeks back.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons are synced here because this path runs on bind, on play and on
				// playlist load.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// OFF and ALL_TRACKS share the plain repeat icon, and only the tint tells them apart.
		// ONE_TRACK switches to the single-track icon.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// SHUFFLE only retints the button and keeps its current drawable. The other modes reset
		// the icon and use the inactive tint.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTrackTitleText(String text) {
		// The text is stored even when the view is missing, so it survives in saved state and the
		// stopped checks.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Both time labels are looked up lazily and cached. A missing view makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(int index) {
		// Moves the local cursor first, then reads the item through the adapter. Nothing is sent
		// unless the adapter has an item at that index and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The recycler must exist and its adapter, when set, must be a PlaylistAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist and a play intent with the index. Clearing
			// trackTitleView makes updateSeekBar refresh the title for the new track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX_KEY, index);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound, the same intent is used to bind it, and
			// onServiceConnected then syncs the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setAsRingtoneOrSound(int id, int type) {
		// Needs mounted external storage, a valid index, a track that is not a live stream, and
		// telephony for the ringtone type. Each failure shows its own toast; otherwise the item,
		// folder and type go to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
							serviceIntent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(final long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver handles both.
		Intent restoreIntent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager.action.LOAD", null, this, Audio264676_PlaylistManager.class);
		restoreIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		restoreIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(restoreIntent);
	}

	private void refreshTrackList() {
		// The adapter is created once with this activity as its click and context listener. Later
		// calls only swap the playlist.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264676));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the row saved by savePreferences, or row 0 if none was saved.
				int index = prefs.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// On a fresh start, track 0 is played only if the service is stopped, or is paused
			// on another playlist.
			if (initialLoadPending && playlist != null && audioService != null) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrackAt(0);
				}
				initialLoadPending = false;
			}
		}
	}

	private RepeatMode loadRepeatMode() {
		// The stored name defaults to OFF, and valueOf throws if the stored string names no
		// constant.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode() {
		// The stored name defaults to SEQUENTIAL, with the same valueOf rule.
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264676_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access is now granted, the pending action
		// continues with the storage permission step; otherwise the pending pair is dropped. super
		// is always called afterwards.
		if (requestCode == 50) { // Returning from the write settings screen
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestStoragePermissionForType(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The audio_main layout must supply the music_controls stub, the recycler and the ad
		// layout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
