/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent picks a branch by action: load goes
 * through loadPlaylist, which rejects stale files; expand builds a new playlist from four
 * string-array resources; save writes the static current playlist through savePlaylist. Every
 * state change goes through setStatus, which also persists it so the static status helpers can
 * answer from any Context. The static currentPlaylist is shared with callers and is replaced only
 * by a successful load or expand. A CANCEL intent is acted on in onStartCommand as soon as it
 * arrives, not when its turn comes in the queue.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service to offload playlist loading, saving and expanding from the GUI threads. Load, save, cancel and expansion may be requested by
 * including an Intent. If the Activity must know when (and whether) the request is complete, it should register an Intent-filter to receive
 * the appropriate broadcasts.
 */
public class Audio264685_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. SAVE and EXPAND read it, and only a successful
	 * load or expand overwrites it, so a failed request leaves the previous playlist in place.
	 */
	private static Playlist	currentPlaylist;

	// Worker objects

	private volatile Playlist.PlaylistFile									playlistStore;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces these worker objects on the worker thread. Each new request overwrites the previous
	 * one.
	 */
	private volatile Playlist.PlaylistExpander									playlistExpander;

	/**
	 * Set only in onStartCommand and checked after a load and before an expansion. No code here
	 * sets it back to false, so it stays set for this instance.
	 */
	private volatile boolean													cancelled;

	// Current state, also persisted in SharedPreferences
	private volatile PlaylistStatus												status								= PlaylistStatus.UNKNOWN;

	// package access
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Missing preferences or a missing key give UNKNOWN. valueOf throws IllegalArgumentException
	 * if the stored text is not the name of a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// read the persisted STATUS entry rather than the instance's status field
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading too, so during an expansion isLoading, isExpanding and
	 * isSavingOrExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// package access
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// private access methods
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException. Cancel and
	 * failure leave the status unchanged. Example: with loadRejectAge 86400000 (24 h), a file
	 * saved 25 h ago has age 90000000, which is over the limit, so the status becomes STALE. A
	 * negative age (lastModified in the future) is also STALE. A loadRejectAge of 0 or less turns the
	 * age check off.
	 */
	private Playlist loadPlaylist(String path, long loadRejectAge) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can mark an in-progress load as
		// cancelled.
		playlistStore = new Playlist.PlaylistFile();

		if (playlistStore != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, path);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long playlistAge = now - playlistStore.lastModified;
					if (loadRejectAge > 0
							&& (playlistAge < 0 || playlistAge > loadRejectAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the store is created so that onDestroy sees it and leaves a running
		// save alone.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFile(playlist);
		if (playlistStore != null) {
			try {
				// On success the method broadcasts PLAYLIST_SAVED and returns early. An
				// IOException falls through to the shared error tail below.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after returns the new value.
	 * Blocking here is acceptable because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this
				.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	public Audio264685_PlaylistManager() {
		super("Audio264685_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Outside of a save, only a store that is running or pending is marked cancelled. A save
		// in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * May have to handle intents that are for loading a playlist, saving one, or expanding one. have to determine which of those is intended.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so that isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms, one day. A value of 0 or less
				// disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the ERROR broadcast rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING,
						// also if the loader failed without throwing.
						Intent intentBroadcastFailed = new Intent();
						intentBroadcastFailed
								.setAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcastFailed.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcastFailed.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS",
								status.name());
						intentBroadcastFailed
								.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(intentBroadcastFailed);
					} else {
						if (playlist != null) {
							Intent intentBroadcastSuccess = new Intent();
							intentBroadcastSuccess
									.setAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentBroadcastSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentBroadcastSuccess
									.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentBroadcastSuccess);
						}
					}
				} else {
					// A null or empty filename fails without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local variable shadows the static field. It fixes the source playlist for
				// this request even if setCurrentPlaylist is called meanwhile.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					// The id is captured up front so that the error broadcasts below can name the
					// playlist.
					String currentPlaylistId = currentPlaylist.id;
					// All four ids have to be supplied. A missing extra gives 0, which is not a
					// valid resource id, so getStringArray would throw.
					int audioFilesResId = intent.getIntExtra(
							"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int audioTitlesResId = intent.getIntExtra(
							"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResId = intent.getIntExtra(
							"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int audioTrackTypesResId = intent.getIntExtra(
							"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
					// A save follows only when SAVE_AFTER_EXPANDING is true and filename is not
					// empty. A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(
							"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;

					// A cancel that arrived earlier stops the request before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = this.getResources();

						if (res != null) {
							// Stored in the field so that a CANCEL can reach it mid-expansion. The
							// playlist's metadata is copied onto it so the built playlist keeps
							// the same id, title and descriptive fields.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] audioFiles = res.getStringArray(audioFilesResId);
								String[] audioTitles = res.getStringArray(audioTitlesResId);
								String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
								String[] audioTrackTypes = res.getStringArray(audioTrackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.className = currentPlaylist.className;
								expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over any result the expander returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent intentBroadcastExpanded = new Intent();
							intentBroadcastExpanded.setAction("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The class name is needed here because the local currentPlaylist
							// shadows the static field.
							Audio264685_PlaylistManager.currentPlaylist = expandedPlaylist;
							intentBroadcastExpanded.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(intentBroadcastExpanded);
						}
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, currentPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so neither a filename nor an id can
					// be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static playlist is at this moment. A null playlist ends as
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while another request may be running on the worker thread, which
		// lets a CANCEL interrupt that request. super still queues the CANCEL intent, and
		// onHandleIntent ignores it.
		if (intent != null
				&& "com.ralneto.laguqosidahmodernoffline.Audio264685.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
