package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: queued LOAD, EXPAND and SAVE intents run one at a time on a worker thread.
 * Results go out as broadcasts. Every status change is also persisted to shared preferences, so
 * other components can read it through getStatus.
 */
public class Audio264686_PlaylistManager  extends IntentService {

	public static final String ACTION_SAVE = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME"; // source/target file name for loading/saving
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age acceptable for loaded file, in number of milliseconds since last write

	// resources for populating a Playlist
	public static final String EXTRA_FILES_RES_ID = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Whether to save the Playlist after expanding it. If this extra is true, then a Playlist is automatically saved, to the file
	 * specified by EXTRA_FILENAME, after expanding it. If there is an error in expanding the Playlist, then it is not saved.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts we use to let the application know what just happened in expanding, loading or saving a playlist
	public static final String ACTION_PLAYLIST_LOADED = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** broadcast and extras for reporting an error of some kind */
	public static final String ACTION_ERROR = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PREFS_NAME = "com.ralneto.laguqosidahmodernoffline.Audio264686.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it only on
	 * success; SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never cleared within this instance. Once set, a LOAD reports CANCELLED_LOADING and an EXPAND
	 * skips expansion.
	 */
	private volatile boolean cancelRequested;

	public Audio264686_PlaylistManager() {
		super("Audio264686_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/** Loads a file, deserializing it as a {@link com.ralneto.laguqosidahmodernoffline.Playlist} object.
	 *
	 * @param filename The name of the file to load
	 * @param maxAgeInMilliseconds the length of time between now and the last write to the file (after which the file is assumed to
	 * 		be stale and hence not loaded). If maxAge is <= 0, age is not checked
	 * @return The Playlist loaded, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before opening, so the time spent opening does not count towards the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A failed or cancelled open sets ERROR_LOADING and returns null. The caller then
				// sends NOT_LOADED (or CANCELLED_LOADING) carrying that status.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) { // not failed or cancelled
					long age = now - playlistFile.lastModified;
					// With the default one-day limit of 86400000, a file written 90000000 ms ago
					// is STALE and is not read. A negative age, from a modification time in the
					// future, also counts as stale when a limit is set.
					if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
						ret = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH); // we got one saved and it's not stale
					} else {
						setStatus(PlaylistStatus.STALE); // we got one saved but it's too old
					}
				} else { // one of the error or cancelled conditions
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND); // no serialized file - this is special condition
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // some other error occurred
			}
		}
		return ret;
	}

	/** Gets the Status of the Playlist manager, as stored in preferences (as a String).
	 *
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// setStatus writes the value as an enum name(). valueOf throws
			// IllegalArgumentException for any other string, for example after a constant is
			// renamed.
			ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// No write is attempted without a playlist and a non-empty file name; ERROR_SAVING is
		// stored and broadcast instead.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED); // we SHOULD have a new file in place

					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows, and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the latest status set, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);
	}

	/** Returns true if the stored status is expanding, false otherwise.
	 *
	 * @param context - the context to use to retrieve the Status
	 * @return whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the stored status is loading or expanding, false otherwise.
	 *
	 * @param context - the context to use to retrieve the Status
	 * @return whether the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the stored status is saving or expanding, false otherwise.
	 *
	 * @param context - the context to use to retrieve the Status
	 * @return whether the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 * 60 * 60 * 1000 = 86400000 ms. A caller passing 0 or less
				// disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day in milliseconds
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was read; that playlist is discarded
					// and currentPlaylist is left unchanged.
					if (cancelRequested || ((playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers calling
							// getPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename); // caller can use this to update a shared pref on which playlist is current
							this.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or
						// LOADING when the open failed or was cancelled.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING); // invalid file name
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works on the playlist loaded earlier. Without one, ERROR_EXPANDING is
				// sent with no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null; // for particular error broadcasts
				if (playlist != null) {
					playlistId = playlist.id;
					// Callers must supply all four array resource ids. The 0 default is not a
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME); // use filename here to save, if requested, after expanding
					boolean saveAfterExpanding = false;
					// A missing file name is null, not "", so saveAfterExpanding can still be
					// true; savePlaylist then reports ERROR_SAVING.
					if (! "".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelRequested) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries the source playlist's header fields over to the expanded one.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expander.className = playlist.className;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so output from a cancelled expansion is never
					// published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(broadcast);
						}

						// save playlist after expanding if requested
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. A failed save does not undo the
							// expansion; the status moves on to SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // no playlist loaded, so no playlist id
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
	 * LOAD or EXPAND is still running. Handled only in onHandleIntent, it would wait until that
	 * job finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}


}
