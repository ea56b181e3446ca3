/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a cached
 * playlist file and accepts it only if it is younger than a maximum age. EXPAND builds a full
 * playlist from the current one plus four string-array resources and can then save it, and SAVE
 * writes the current playlist to a file. Each result is kept in the static currentPlaylist and
 * announced by broadcast. Every step records its status in private SharedPreferences so other
 * components can poll it through the static getters, while a CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running file store or expander.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio264691_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives the service instance between intents; LOAD and EXPAND
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status written by setStatus, used for broadcast extras and by
	 * onDestroy, which runs on the main thread rather than the worker, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio264691_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/**
	 * The file store and expander of the job in progress are kept in fields so onStartCommand and
	 * onDestroy, on the main thread, can cancel them while the worker uses them.
	 */
	private volatile Playlist.PlaylistFile fileStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled = false;
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call from another component right afterwards
		// sees the new value.
		SharedPreferences sp = this.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status; returns UNKNOWN if no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// while an expansion runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// maxAgeMillis is the maximum age of the cached file, after which it is treated as stale;
		// zero or less disables the age check
		
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				// The time is taken before load, so slow loading does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long ageMillis = now - fileStore.lastModified;
					// Example with the 24-hour default of 86400000: a file last modified 25 hours
					// ago gives ageMillis 90000000, above the limit, so the status becomes STALE
					// and null is returned; a modification time in the future gives a negative age
					// and is also treated as stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh file has its body read; stale, missing or failed files
						// leave playlist null, and the caller tells these cases apart by status.
						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH); // Found suitable cache
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Fine, nothing cached yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file store that is saving is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public Audio264691_PlaylistManager() {
		super("Audio264691_PlaylistManager");
	}
	
	/**
	 * Sends the current status as a failure broadcast; filename and playlistId are added only when
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
		// IOException from save.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFile(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		
		final String action = intent.getAction();
		if ("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
			// Default is 24 hours.
			long maxAgeMillis = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			Playlist playlist = null;
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// A CANCEL handled in onStartCommand while the load ran shows up here through the flag
			// or the file store's state, and it wins over any loaded result.
			if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see it.
					Audio264691_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS here is STALE, NOT_FOUND or ERROR_LOADING, also if the header read was
				// cancelled or failed.
				broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist oldPlaylist = Audio264691_PlaylistManager.currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// Callers must pass all four ids: getStringArray throws Resources.NotFoundException
			// for an id it cannot find, such as the default 0.
			int filesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypeResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			boolean saveAfterExpanding = false;
			String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving whatever the extra says; a null one does not, and
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (oldPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expander starts from the old playlist's id and title and copies its
					// description, image, author and category, so only the tracks come from the
					// resources.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypeResId);
						expander.description = oldPlaylist.description;
						expander.image = oldPlaylist.image;
						expander.author = oldPlaylist.author;
						expander.category = oldPlaylist.category;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation during expand wins over a built playlist, which is then dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio264691_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again on valid input; on invalid input this status is soon
			// replaced by ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(Audio264691_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME"));
		} else if ("com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for the worker, so a CANCEL seen only in onHandleIntent
		// would wait behind the job it should stop; here it acts at once on the main thread, and
		// it is then still queued and ignored by onHandleIntent.
		if (intent != null && "com.ralneto.laguqosidahmodernoffline.Audio264691.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
