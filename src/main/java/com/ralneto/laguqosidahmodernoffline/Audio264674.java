/*
 * Shows a list of audio tracks and controls playback of them through a bound AudioService, which
 * it drives by sending start-service intents. onStart binds the service and registers three
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters them. When the service
 * connects, audioConnection reconciles the activity's playlist with the service's playlist. A
 * playlist is either built at once from resource arrays or, if it is expandable, loaded, expanded
 * and saved by Audio264674_PlaylistManager, which answers with broadcasts that replace the shown
 * playlist. A long press on a track offers a track info dialog, setting the track as a ringtone,
 * notification sound or alarm (after the permission flow), sharing, and cache actions. Shuffle and
 * repeat modes persist in a shared preferences file, and the list scroll position persists in the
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * An activity that displays a list of audio items and plays the one the user chooses.
 */
public class Audio264674 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

	//======================================
	// Fields
	//======================================

	/** The brand used for the share text label; -1 until it is looked up. */
	int brandId = -1;

	/**
	 * Set by onToolbarSwatchReady from the dark vibrant swatch color, unless that color is
	 * Color.WHITE, and used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/** The playlist shown by this activity. */
	private Playlist playlist;

	/** Some playlists are expandable. */
	private boolean playlistExpandable;

	/** True on a fresh launch until the first track has been started. */
	private boolean initialLoadPending;

	/** The receiver to get audio service broadcasts. */
	private AudioServiceReceiver audioReceiver;

	/** The receiver to get ringtone set broadcasts. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** The receiver to get playlist manager broadcasts. */
	private PlaylistManagerReceiver playlistReceiver;

	/** The theme color for tinting. */
	private int tintColor = 0xdfffffff;

	/** The color for inactive widgets, such as the shuffle and repeat indicators when off. */
	private int inactiveTintColor = 0xdfffffff;

	/** Plays the audio. */
	private AudioService audioService;

	/** Manages the audio cache. */
	private AudioCacheService audioCacheService;

	/** True if ringtone menu items should be enabled. */
	private boolean ringtoneMenuEnabled = true;

	/** True if notification sound menu items should be enabled. */
	private boolean notificationMenuEnabled = true;

	/** True if alarm menu items should be enabled. */
	private boolean alarmMenuEnabled = true;

	/** True if the share context menu item should be enabled. */
	private boolean shareMenuEnabled = true;

	/** True if the share action item should be enabled. */
	private boolean shareActionEnabled = true;

	/**
	 * The pending request type to start in onRequestPermissionsResult.
	 * Set to -1 if not set.
	 */
	private int pendingRequestType = -1;

	/**
	 * The pending track index to apply as a ringtone, notification sound, or alarm sound.
	 * Set to -1 if not set.
	 */
	private int pendingTrackIndex = -1;

	/** Toggled on each blink of the current time label. */
	private boolean blinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/** The current playback status. */
	private String statusText;

	/**
	 * Cancelled and cleared in onStop, so a cache pass in progress does not go on after the
	 * activity stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/** The task handles visual blinking of the media controller. */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		// Each run flips blinkOn, so successive runs alternate the current time label between
		// visible and invisible. Nothing happens until the label has been looked up by
		// setCurrentTime.
		@Override
		public final void run() {
			if (Audio264674.this.currentTimeView != null) {
				if (Audio264674.this.blinkOn) {
					Audio264674.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio264674.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio264674.this.blinkOn = !Audio264674.this.blinkOn;
			}
		}
	});

	private static boolean sFlag = true;

	/** Decides whether the parent activity is reachable. */
	private static AndromoActivity.ParentResolver sParentHelper = new AndromoActivity.ParentResolver();

	/** True if the service has been bound, false otherwise. */
	private boolean serviceBound;

	/** True if the service start has been requested, false otherwise. */
	private boolean serviceStartRequested;

	/** The seekbar. */
	private SeekBar seekBar;

	/** The current time label. */
	private TextView currentTimeView;

	/** The total time label. */
	private TextView totalTimeView;

	/** The track title. */
	private TextView trackTitleView;

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;

	/** The recycler view. */
	protected RecyclerView recyclerView;

	/** The layout manager for the recycler view. */
	protected LinearLayoutManager layoutManager;

	/** Cleared when the cache service disconnects. */
	private CacheServiceHolder pendingCacheTask;

	/**
	 * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it, and it
	 * is saved in instance state, so onPrepareDialog knows whether to fill the dialog after a
	 * restart.
	 */
	boolean showingTrackInfo;

	/**
	 * The item whose information is being fetched behind progress dialog 3. It is set from the
	 * context menu and cleared when the fetch finishes, fails or is cancelled. A non-null value in
	 * saved state makes onCreate treat the restart as a retry.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running metadata task, if any; the progress dialog's cancel handler and onDestroy cancel
	 * it with interruption.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Root of the inflated track info layout; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * This field and the artist, album, year and description fields below hold the text shown in
	 * dialog 2. A null or empty value hides that field's heading, divider and text row.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoDescription;

	/**
	 * Vertical scroll offset of the dialog's scroll view; saved across restarts, reapplied after
	 * layout in onPrepareDialog, and reset to 0 whenever a new track's info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Multi-line listener statistics built by setStreamTrackInfo for live streams; empty for file
	 * and asset tracks.
	 */
	String trackInfoShoutcast;

	/** Saved across restarts; a stream with this URI is not queried for metadata. */
	volatile String lastBadHtml;

	/**
	 * Mirrors cacheConnection's state: set on connect, cleared on disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True when the refresh animation was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it. Saved in instance state under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Null when the refresh item was removed or the menu has not been created yet; the refresh
	 * animation methods check this.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * One Toast is reused by showToast, so a new message replaces the visible one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Display rotation read in onCreate; stays -1 when the window manager returns no display.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceRef. The cast relies on
			// AudioService returning a ServiceBinder from onBind.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused when the activity connects gets the blinking time
			// label at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds a matching playlist, the activity adopts the
					// service's object, so both share one current index and playback state.
					// Autoplay is switched off so that adopting the playlist does not start
					// playback.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no usable playlist (null or empty), so it receives this
					// activity's playlist without autoplay.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// On a fresh launch the first track starts once the service connects, when the
				// service is stopped or paused on another playlist. Afterwards the flag stays false
				// so reconnects do not restart playback.
				if (initialLoadPending) {
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// playlist. For example, a service paused on this same playlist is left alone,
					// while a stopped service starts track 0.
					if (audioService.isStopped() || audioService.isPaused() && ! playlist.matches(servicePlaylist)) {
						playTrackAt(0);
					}
					initialLoadPending = false;
				}
			}

			// Refreshes the shuffle and repeat icons. getShuffleMode and getRepeatMode fall back
			// to the service only when no preferences are available.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Asks the cache service to use this activity's own cache file name.
			audioCacheService.requestCache("Audio264674_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any pending cache work tied to the lost connection is dropped.
			pendingCacheTask = null;
		}
	};

	/** Updates the seekbar and current time once a second while playing. */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service is playing, so the updates
			// stop on their own after pause or stop. A position of -1 means no position, and the
			// label then shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted on the seek bar itself. onStop nulls seekBar, so a tick that runs
						// after that finds it null and does not reschedule.
						seekBar.postDelayed(Audio264674.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	//======================================
	// Public methods
	//======================================

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as the -1 a recycler view reports for a detached row, are
		// ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264674_activity_title);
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
		// Candidate parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent resolver decides reachability using the "material" variant.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when asking for the write settings permission.
		if (requestCode == 50) {
			// 50 returns from the system write-settings screen. If the permission is now granted,
			// the remembered request continues with the storage permission step; otherwise the
			// pending request is discarded.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id. Playback buttons forward intents to the service;
		// the shuffle and repeat indicators change modes locally.
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this activity's playlist to the service first, then starts
					// the track at the playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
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
				// If the service is on this playlist, the service steps back itself. Otherwise
				// only the local current index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Mirrors prev: the service advances when it holds this playlist; otherwise the
				// local playlist advances with MANUAL as the reason and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = "";

				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the toggle has
				// only two visible states.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = this.getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = this.getString(R.string.audio_shuffle_is_off);
				}

				setPlaylistMode(shuffleMode, message);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Each click moves one step through OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
				// toast naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the track position;
		// onContextItemSelected decodes both. The ringtone entry appears only on devices with
		// telephony. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info flow; it is offered only when the item exists.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Groups 1–3 set the track as ringtone, notification or alarm sound, group 4 shares it,
		// and group 6 opens track info. Groups 11–19 download, cancel, play, pause, stop, rewind
		// or delete the cached copy.
		boolean selected = false;

		// The item ID is the track index in the playlist.
		int itemId = menuItem.getItemId();

		// An id of -1 carries no track, so the item goes to the superclass.
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// The early break means the write-settings dialog is shown only when
						// settings cannot already be written. The same shape repeats for groups 2
						// and 3.
						if (canWriteSettings()) {
							requestStorageAndSet(1, itemId);
							break;
						}
						requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(2, itemId);
							break;
						}
						requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(3, itemId);
							break;
						}
						requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4:
					if (this.shareMenuEnabled) {
						String shareText = "";
						Intent sendIntent = null;

						if (playlist != null) {
							// Sharing uses the item's description, or "listening to" plus the app
							// name when the description is empty; the chooser starts only when an
							// intent was built.
							AudioItem item = playlist.getItem(itemId);

							if (item != null) {
								String description = describeTrack(item);

								if (description.length() != 0) {
									shareText = description;
								} else {
									shareText = getString(R.string.listening_to,
											AppInfoHelper.getAppName(this, brandId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null) {
							boolean isLiveStream = item.trackType.isLiveStream();
							pendingTrackInfoItem = item;
							// Shows the progress dialog only; the fetch itself starts in
							// onPrepareDialog case 3, which reads pendingTrackInfoItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						// Only downloadable, non-live items are downloaded. A bound cache service
						// is called directly; otherwise a DOWNLOAD intent starts the service with
						// the URI and an autoplay flag (true here, false in group 12).
						if (item != null && item.isDownloadable()
								&& ! item.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								Intent startIntent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
								startIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", true);
								startService(startIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null && item.isDownloadable()
								&& ! item.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								Intent startIntent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
								startIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (this.playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemId);

						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause is sent only when the service holds this playlist and the chosen
						// row is its current track; for any other row nothing happens.
						boolean changed = playlist.matches(audioService.getPlaylist());
						if (changed) {
							changed = playlist.isCurrentIndex(itemId);
						}
						if (changed) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Same check as pause: only the service's current track of this playlist can
					// be stopped from its row.
					if (audioService != null && playlist != null) {
						boolean changed = playlist.matches(audioService.getPlaylist());
						if (changed) {
							changed = playlist.isCurrentIndex(itemId);
						}
						if (changed) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Rewind: if the row is the current track, playback seeks to 0 and the cache
					// progress resets. For other rows only the stored cache progress resets, and
					// only when the cache service is bound. The list is redrawn whenever something
					// changed.
					if (audioService != null && playlist != null) {
						boolean changed = playlist.matches(audioService.getPlaylist());
						if (changed) {
							changed = playlist.isCurrentIndex(itemId);
						}
						if (changed) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);

						// Deletes the cached copy through the bound service, or through a DELETE
						// intent to the cache service when it is not bound.
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent startIntent = new Intent("com.ralneto.laguqosidahmodernoffline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", item.uri);
								startService(startIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly, skipping the selected
					// = true below.
					return super.onContextItemSelected(menuItem);
			}

			selected = true;
		} else {
			selected = super.onContextItemSelected(menuItem);
		}

		return selected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls must be inflated before the buttons are looked up, and the
		// recycler view must exist before refreshPlaylistList sets its adapter.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio264674_activity_title);

		ViewStub vStub = (ViewStub)findViewById(R.id.music_controls);
		if (vStub != null) {
			// Inflating the stub swaps in the controls layout; NO_ID keeps the id defined in that
			// layout, which onToolbarSwatchReady later looks up.
			vStub.setLayoutResource(R.layout.music_controls);
			vStub.setInflatedId(View.NO_ID);
			View root_player = vStub.inflate();
			if (root_player == null) {
				vStub.setVisibility(View.GONE);
			}
		}

		// Buttons may already be cached from an earlier lookup. Every control that exists gets
		// this activity as its click listener, and onClick dispatches on the view id.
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

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name resource is looked up once and later used for the fallback share text.
		if (this.brandId == -1) {
			this.brandId = AppInfoHelper.getAppNameResId(this);
		}

		boolean retry = false;

		// Restores the track info and menu state that onSaveInstanceState wrote; the string keys
		// must match exactly.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a fetch was in flight when the activity went away, so the
			// playlist is reloaded with a maximum age of 0 below.
			if (pendingTrackInfoItem != null) {
				retry = true;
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

			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch, with no saved state, may auto-start track 0, either in
		// audioConnection or in refreshPlaylistList, whichever can act first.
		this.initialLoadPending = (savedInstanceState == null);

		// When the manager is idle, an expandable playlist is requested asynchronously and arrives
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A fixed playlist is built from
		// the resource arrays at once.
		if (! Audio264674_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio264674_track_types,
					R.array.Audio264674_track_files);

			if (playlistExpandable) {
				this.needRefreshAction = true;
				// Maximum age of the saved playlist: none while restoring track info, else one day.
				if (showingTrackInfo || retry) {
					startPlaylistLoad(0);
				} else {
					// 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist up to one day old
					// is accepted.
					startPlaylistLoad(24 * 60 * 60 * 1000);
				}
			} else {
				// The same key is used in expandPlaylist, so the built and the expanded playlists
				// identify the same list.
				final String playlistKey = "Audio264674/playlist_746507_245788_264674";

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = playlistKey;
				Playlist.PlaylistExpander withTracks = expander.withResources(this,
						R.array.Audio264674_track_files,
						R.array.Audio264674_track_titles,
						R.array.Audio264674_track_descriptions,
						R.array.Audio264674_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = getClass().getName();
				playlist = withTracks.build();

				// Attaches the adapter. Auto-start happens here only if the service is already
				// connected; otherwise audioConnection does it.
				refreshPlaylistList();
			}
		} else {
			// The manager is already busy. On a fresh launch the expandable flag is computed;
			// after a restart the saved value stands.
			if (savedInstanceState == null) {
				// The playlist manager is already loading the playlist.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio264674_track_types,
						R.array.Audio264674_track_files);

				this.needRefreshAction = playlistExpandable;
			}

			// Shows progress while an expansion started earlier is still running.
			if (Audio264674_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume buttons adjust STREAM_MUSIC volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Color.WHITE tells applyThemeColors to take the tint from the toolbar theme.
		this.applyThemeColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog;
		// onPrepareDialog fills dialog 2 and starts the fetch behind dialog 3.
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so a later restart does not reopen a
				// dismissed dialog.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog tempDialog = new ProgressDialog(this);
				dialog = tempDialog;
				tempDialog.setMessage(getString(R.string.getting_track_info));
				tempDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and discards the managed dialog.
				// The cleanup runs only while a task exists.
				tempDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
		// The share item is pinned to the toolbar when enabled; the refresh item survives only for
		// expandable playlists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (! needRefreshAction) {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// An animation requested before the menu existed starts now that the refresh item can
			// be found.
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// The blinker is stopped so it no longer posts to the label, and a running fetch is
		// cancelled so its callback does not show dialogs on a destroyed activity.
		super.onDestroy();
		// The blinker posts to the main thread until it is stopped.
		if (blinkTask != null) {
			blinkTask.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True if the click was serviced; false otherwise.
		boolean success = false;

		// Items that do not set success, such as the shuffle entries, are passed on to the
		// superclass afterwards.
		int itemId = item.getItemId();

		if (itemId == R.id.goto_current_track) {
			// This entry always answers with the "no current track" toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			success = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before expansion so the list can return to it when the
			// expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			success = true;
		} else if (itemId == R.id.share) {
			// The share text prefers the service's now-playing text ("listening to" plus title,
			// unless it is the no-track text) and appends the URI of a downloadable current item.
			// For example, title Song A with URI song.mp3 gives the formatted "listening to Song
			// A" followed by " song.mp3".
			String shareText = "";
			String title = "";

			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0) {
					String unknownTitle = getString(R.string.no_track);
					if (! title.equals(unknownTitle)) {
						shareText = getString(R.string.listening_to, title);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.isDownloadable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
			} else if (playlist != null) {
				// Without a service track, the playlist's current item is described, but only when
				// there is a current index.
				int currentIndex = playlist.getCurrentIndex();

				if (currentIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
			}

			// Empty share text falls back to "listening to" plus the app name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfoHelper.getAppName(this, brandId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			success = true;
		}

		if (! success) {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll row and playlist state whenever the activity leaves the foreground.
		savePlaylistState();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Case 2 fills the info dialog from the trackInfo fields. Each of the artist, album, year,
		// stats and description sections is shown or hidden together with its heading and divider.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing is filled unless the dialog is meant to be showing and its view has been
				// inflated by onCreateDialog.
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					/* Artist. */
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

					/* Album. */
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

					/* Year. */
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

					/* Shoutcast listening stats. */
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

					/* Description. */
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

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the saved offset is applied after the dialog has laid
								// out the description text.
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
				break;
			case 3:
				// Case 3 starts the fetch. Live streams query stream metadata unless their URI
				// equals lastBadHtml. Assets are read through a file descriptor, and other tracks
				// by URI. Every path ends by posting the swap from dialog 3 to dialog 2.
				final AudioItem item = pendingTrackInfoItem;

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackInfoItem = item;

							MetadataFetchTask.DownloadCallback streamReceiver = new MetadataFetchTask.DownloadCallback() {
								@Override
								public void onDownloaded(StreamMetadata streamInfo) {
									showTrackInfoDialog(item, streamInfo);
								}

								@Override
								public void onError(String response, int code) {
									// A status page that answered badly is not asked
									// again; the progress dialog gives way to the error toast.
									if (code == MetadataFetchTask.ERROR_BAD_PAGE || code == MetadataFetchTask.ERROR_HTTP_STATUS) {
										lastBadHtml = response;
									}
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									// The failure handling is posted to the main thread through
									// the handler.
									handler.post(new Audio264674ErrorRunnable(Audio264674.this));
								}
							};

							MetadataFetchTask fetchTask = new MetadataFetchTask(streamReceiver);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							// A stream that is not queried shows its dialog at once with empty
							// metadata, which gives just the item title.
							showTrackInfoDialog(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = item;

						final TrackInfoCallback infoReceiver = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								// Unreadable tags (null) leave the fields blank; an empty title falls
								// back to the playlist item's title.
								final String title = info != null && info.title.length() > 0 ? info.title : item.title;
								final String album = info != null ? info.album : "";
								final String artist = info != null ? info.artist : "";
								final String year = info != null ? info.year : "";
								final String description = item.description;
								// The task state is cleared before posting, so a restart in
								// between does not retry a finished fetch.
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(infoReceiver);
							trackInfoTask = assetTask;

							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder plus the URI; for example,
								// folder "audio" and URI "a.mp3" give "audio/a.mp3", and a null or
								// empty folder gives just "a.mp3".
								String path = (folder != null && ! "".equals(folder)) ? folder + "/" + uri : uri;

								// Throws IOException.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with
								// the playlist title and description and empty tag fields; a null
								// description becomes "".
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio264674.this.removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;

											if (Audio264674.this.trackInfoDescription == null) {
												trackInfoDescription = "";
											}

											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(infoReceiver);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, as after a cancel, the progress dialog is only
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio264674.this.removeDialog(3);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes, each time the
		// menu is shown.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int subMenuItemId = R.id.shuffle_mode_off;

				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					subMenuItemId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(subMenuItemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				int subMenuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: subMenuItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: subMenuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: subMenuItemId = R.id.repeat_mode_all; break;
					default: subMenuItemId = R.id.repeat_mode_off; break;
				}

				menuItem = subMenu.findItem(subMenuItemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1–3 are the request types passed by requestStorageAndSet, so each maps
		// straight to its ringtone type. A denied or cancelled request does nothing.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not, including codes
		// handled by the superclass.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, an expanded but unsaved playlist is expanded again, and a
		// saved one is reloaded if at most one day old.
		if (this.playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio264674_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Writes the keys that onCreate reads back. The pending item is written only while a fetch
		// is running.
		super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binding is requested once, guarded by both flags, so a second onStart before the
		// connection arrives does not bind again.
		super.onStart();

		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (! serviceBound && ! serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the connection reports to
			// audioConnection. The action and PLAYER_TYPE extra travel in the bind intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Receives the service's state, now-playing text, position, track and error
			// broadcasts. Each receiver is registered only if none exists, and each is
			// unregistered in onStop.
			IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				this.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService are received here, though the receiver
			// takes no action on them.
			IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist manager results (loaded, not loaded, saved, expanded, error) drive
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the seek bar from whatever service state is known now; a first bind has not
		// connected yet at this point.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Teardown undoes onStart: the playlist is saved, the cache pass cancelled, the service
		// unbound and the receivers unregistered.
		super.onStop();

		if (this.playlistExpandable) {
			// A save already in progress is not requested twice.
			if (! Audio264674_PlaylistManager.isSaving(this)) {
				savePlaylistToManager();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		/* Unbind from the audio service, also while its connection is still pending. */
		if (serviceBound || serviceStartRequested) {
			// Unbinds also when the bind was requested but has not connected yet, so the request
			// does not outlive the activity.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		// Dropping the title view makes the next updateSeekBar re-read the now-playing text from
		// the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int windowAccentColor) {
		// Color.WHITE signals that no dark vibrant swatch was found, and the controls keep their
		// background.
		if (darkVibrantColor != Color.WHITE) {
			toolbarColor = darkVibrantColor;
			LinearLayout musicButtons = (LinearLayout)findViewById(R.id.music_controls);
			if (musicButtons != null) {
				musicButtons.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(windowAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies theme colors.
	 *
	 * @param tintColor The window tint color, or Color.WHITE (-1) to use the toolbar_theme color.
	 */
	private void applyThemeColors(int tintColor) {
		// Color.WHITE means the tint comes from the toolbar theme's text color. If the theme
		// attribute does not resolve, the previous tint (initially 0xdfffffff) stays.
		if (tintColor == Color.WHITE) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			this.tintColor = tintColor;
		}

		this.inactiveTintColor = this.tintColor;

		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			// The inactive color is derived from the active tint within the toolbar theme. Without
			// a theme it equals the active tint.
			this.inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.tintColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.tintColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.tintColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Both mode indicators start in the inactive color; updateShuffleIndicator and
			// updateRepeatIndicator later switch them to the active tint where a mode is on.
			shuffleIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.tintColor);
		}
	}

	//======================================
	// Private methods
	//======================================

	/** Builds the share text for a track: title, details in parentheses and, if shown, its URI. */
	private String describeTrack(AudioItem item) {
		// Builds the text as title, then details in parentheses, then the URI for downloadable
		// items, and always wraps it in the "listening to" format. For example, title "Song",
		// artist "A", no album, year "1999" gives "Song (A, 1999)". A missing title gives just the
		// URI, or "".
		String text;

		if (item != null) {
			text = item.title;

			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";

					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.isDownloadable()) {
					// The title made text non-empty, so a space always separates it from the URI.
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	/** Makes sure external storage can be written, then sets the track as a ringtone or sound. */
	private void requestStorageAndSet(int requestType, int trackIndex) {
		// The pending fields are written first because the dialog listeners and
		// onRequestPermissionsResult read them, not the arguments.
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial, a rationale dialog comes first; its OK button makes the
			// runtime request with the pending type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio264674.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code is the request type (1–3), which onRequestPermissionsResult
				// maps back to a ringtone type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Storage is already writable, so the sound is applied at once and the pending request
			// is cleared.
			switch (requestType) {
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a copy no older than
	 * maxAgeMillis; the outcome arrives as a broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.LOAD",
				null, this, Audio264674_PlaylistManager.class);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
				"Audio264674_playlist.json");
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Metadata is compared by reference with StreamMetadata.empty(). The song title, when
		// present, follows the station title after a blank line.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Five lines: online or offline (status non-zero means online), current and unique
			// listeners, peak, maximum, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Streams carry no tags, so artist, album and year are cleared, while the description
		// comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then, on the handler's thread, replaces the progress dialog
	 * with the filled info dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE gets the active tint and keeps its current drawable; every other mode resets the
	 * icon and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * the mode is SHUFFLE, then stores it under PLAYLIST_MODE, where getShuffleMode reads it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's playlist is shuffled here only when it is not the one shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? ! servicePlaylist.isEqualTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference to storage before returning.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and OFF the inactive color; both ONE_TRACK and
	 * ALL_TRACKS end with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the icon and stores
	 * it under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells the buttons apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; otherwise play shows.
	 * Exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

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

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the cache service gives.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URI counts as not different, so no stream query is made for it.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; Cancel or dismissing the dialog discards the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralneto.laguqosidahmodernoffline"));
						Audio264674.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/** Keeps the service's current track when the service gets the newly loaded playlist. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service. If the service's playlist matches but is a
		// different object, the service's current track is carried over, found by index, then by
		// item, then by URI. If the service's playlist does not match at all, the service is left
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (! servicePlaylist.isEqualTo(playlist)) {
					if (! servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The old index is trusted only while it still points at the service's current
					// item. For example, if the item moved from row 3 to row 5, indexOf finds 5.
					if (index == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state so the list shows the right
				// play or pause marks.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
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

	/**
	 * Checks, in order, mounted external storage, a valid row, a non-live track, and telephony for
	 * ringtones, each failure giving its own toast; then SetRingtoneService does the work and
	 * broadcasts the result.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The current index is always moved, but playback starts only when the adapter has an item at
	 * that index and the service is bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces updateSeekBar to re-read the now-playing title for the new track.
			trackTitleView = null;

			if (! serviceBound) {
				serviceStartRequested = true;
				// Without a connection, the play intent doubles as the bind intent, so the
				// connection's update runs once the service binds.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * statusText is saved in instance state, so the title shown survives a restart.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands the manager an empty template playlist (the same key, source and modes as the one
	 * built in onCreate) through its static slot, then asks it to expand the resource arrays and
	 * save the result to JSON. PLAYLIST_EXPANDED delivers the result and stops the animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio264674_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio264674/playlist_746507_245788_264674";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio264674_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio264674_track_files);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio264674_track_titles);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio264674_track_descriptions);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio264674_track_types);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
				"Audio264674_playlist.json");
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps playlists on later ones, then scrolls to the
	 * row saved under listIndex.
	 */
	private void refreshPlaylistList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio264674));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (initialLoadPending && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());

				// Same rule as in audioConnection: start track 0 when the service is stopped, or
				// paused on another playlist; the flag is then cleared so it happens at most once.
				if (audioService.isStopped() || audioService.isPaused() && ! isServicePlaylist) {
					playTrackAt(0);
				}

				initialLoadPending = false;
			}
		}
	}

	/**
	 * The stored preference wins and defaults to OFF. valueOf either returns a constant or throws
	 * on an unknown name, so the playlist or service fallback runs only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.AudioActivity",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						// The playback state and current index are stored with the scroll row
						// under playerState and currentTrack.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist matches this one, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0, apps need no runtime grant to write system settings, so true is
		// returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Leaves the label visible after stopping, so it is not stuck hidden on an off phase.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony present, so only a reported
		// PHONE_TYPE_NONE disables ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// Started once the options menu has been created.
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Resets the position display to the start of the track.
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
	 * Looks up the seek bar on every call because onStop nulls it. The bar is enabled only when
	 * the service holds this playlist. Max, progress, labels and buttons come from the service,
	 * and the one-second updater starts only while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist, so progress set by code
						// does not feed back into the service.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Passes the playlist through the manager's static slot before sending SAVE; the manager reads
	 * it from there.
	 */
	private void savePlaylistToManager() {
		Intent intent = new Intent("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.SAVE",
				null, this, Audio264674_PlaylistManager.class);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
				"Audio264674_playlist.json");
		Audio264674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//======================================
	// Nested classes
	//======================================

	/**
	 * The Broadcast Receiver for SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result is acted on.
			if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The Broadcast Receiver for PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the manager's broadcast action: a loaded or expanded playlist replaces
			// the shown one, a missing one triggers an expansion, and an expansion error stops the
			// animation.
			String action = intent.getAction();

			if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the
				// previous playlist.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Get the newly-loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio264674_PlaylistManager.getCurrentPlaylist();

				// If the newly-loaded playlist exists, refresh the list.
				if (loadedPlaylist != null) {
					// The stored shuffle and repeat modes override those saved with the playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateModeIndicators();
					// The loaded playlist, now carrying the current modes and track, is written
					// back through the manager.
					savePlaylistToManager();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist is available, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Get the newly-loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio264674_PlaylistManager.getCurrentPlaylist();

				// If the newly-loaded playlist exists, refresh the list.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistList();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	/**
	 * The Broadcast Receiver for AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All service broadcasts are ignored unless the service holds this playlist.
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
					intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

					switch (state) {
						// Preparing shows the new title, the pause button and a zeroed position;
						// Stopped resets everything and clears a non-default title; Playing
						// restarts the seek bar updates; Paused starts blinking.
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

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							// Clear the status unless it already shows the default text.
							if (statusText != null
									&& ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;

						case Playing:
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

					// Redrawn after every state change so row markers follow the playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ralneto.laguqosidahmodernoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position broadcasts carry milliseconds, defaulting to 0, and update the
						// bar and label directly.
						int msec = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
				} else if ("com.ralneto.laguqosidahmodernoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.NOW_PLAYING_TEXT");

					// An empty text shows the no-track string; a non-empty text is blanked while
					// the service is stopped and the status shows something other than that
					// string.
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if (! "com.ralneto.laguqosidahmodernoffline.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ralneto.laguqosidahmodernoffline.broadcast.ERROR".equals(action)) {
					// Error broadcasts replace the title with their message when one is given;
					// TRACK_CHANGED needs no handling here.
					String errorMessage = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Updates the cache state for entire playlist.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute: the background pass reads the playlist and both services
		 * through it.
		 */
		Audio264674 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged;

			// Per track: a cached entry keeps "available" only when CachePolicy.isStorageReady()
			// is true and its file exists. Queued items download when auto-download is on. Stale
			// PLAYING or STREAMING marks become STOPPED, and the current track gets its live
			// status.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheCleanupEnabled = CachePolicy.isStorageReady();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.matches(
							activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlayingThisPlaylist)
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					playlistChanged = false;

					// The loop checks cancellation each step, so onStop's cancel ends it early.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// If there is no local file, then mark as not available.
								if (cacheItem.available
										&& ! (cacheCleanupEnabled && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setAvailable(uri, false);
									playlistChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (! isPlayingThisPlaylist || ! isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The service's state overrides the cache state of the current track:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the availability check runs.
					int count = activity.playlist.size();
					playlistChanged = false;

					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							// If there is no local file, then mark as not available.
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).available
									&& ! (cacheCleanupEnabled && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setAvailable(uri, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				playlistChanged = false;
			}

			// true tells onPostExecute that cache entries changed and the list needs redrawing.
			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;

			// The list is redrawn only when the task was not cancelled and some entry changed.
			if (! isCancelled() && playlistChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
