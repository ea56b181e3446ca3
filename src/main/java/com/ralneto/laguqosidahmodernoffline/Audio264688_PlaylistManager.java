package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService IntentService} subclass for managing tasks to load, expand and save playlists.
 * Each request (Intent) is handled with <code>IntentService.onHandleIntent()</code>, which performs each task
 * synchronously on the service's worker thread.<br>
 * <br>
 * A <code>PlaylistManager</code> instance's internal {@link #status} is written to
 * {@link android.content.SharedPreferences SharedPreferences} (under a filename as specified by {@link #PLAYLIST_MANAGER_PREFS_FILENAME})
 * so that its status can be accessed statically by client code via {@link #getStatus(ContextWrapper)}.
 */
public class Audio264688_PlaylistManager extends IntentService {
	
	/**
	 * Name of the {@link android.content.SharedPreferences SharedPreferences} file holding the status.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILENAME = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager";
	
	/**
	 * Intent <code>Action</code>: cancel any running load or expand task and stop the service.
	 */
	public static final String ACTION_CANCEL = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent <code>Action</code>: save the {@link #currentPlaylist} to the file named by {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.SAVE";
	
	/**
	 * Intent <code>Action</code>: load a <code>Playlist</code> from file. On success the loaded <code>Playlist</code>
	 * becomes the {@link #currentPlaylist}.
	 */
	public static final String ACTION_LOAD = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.LOAD";
	/**
	 * Intent <code>Action</code>: expand the {@link #currentPlaylist}. On success the expanded playlist becomes
	 * the {@link #currentPlaylist}.
	 */
	public static final String ACTION_EXPAND = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.action.EXPAND";
	
	/**
	 * Broadcast <code>Action</code>: a <code>Playlist</code> has been saved.
	 */
	public static final String BC_PLAYLIST_SAVED = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast <code>Action</code>: a <code>Playlist</code> has been loaded.
	 */
	public static final String BC_PLAYLIST_LOADED = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast <code>Action</code>: no usable <code>Playlist</code> could be loaded.
	 */
	public static final String BC_PLAYLIST_NOT_LOADED = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast <code>Action</code>: a <code>Playlist</code> has been expanded.
	 */
	public static final String BC_PLAYLIST_EXPANDED = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast <code>Action</code>: a task failed or was cancelled.
	 */
	public static final String BC_ERROR = 
			"com.ralneto.laguqosidahmodernoffline.Audio264688.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Broadcast {@link android.content.Intent Intent} extra (<code>String</code>):	Filename of loaded <code>Playlist</code>.
	 */
	public static final String BC_EXTRA_FILENAME = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME";

	/**
	 * Broadcast {@link android.content.Intent Intent} extra (<code>String</code>):	{@link PlaylistStatus} name.
	 */
	public static final String BC_EXTRA_STATUS = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS";
	
	/**
	 * Default maximum age after which a saved <code>Playlist</code> is stale and needs to be expanded again
	 * (24 hrs, or 1 day)
	 */
	public static final long DEFAULT_PLAYLIST_TTL = (1000 * 60 * 60 * 24);
	
	/**
	 * Broadcast {@link android.content.Intent Intent} extra (<code>String</code>): Playlist unique identifier.
	 */
	public static final String BC_EXTRA_PLAYLIST_ID = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Intent extra key (<code>long</code>): maximum age in milliseconds for which a <code>Playlist</code> is deemed out of date
	 * and needs to be forcefully expanded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Intent extra key (<code>String</code>):	filename (for loading or saving <code>Playlist</code> file) 
	 */
	public static final String EXTRA_FILENAME = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra key (<code>int</code>): the {@link android.content.res.Resources Resources} ID of a 
	 * string array of filenames
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID";
	
	
	/**
	 * Intent extra key (<code>int</code>): the {@link android.content.res.Resources Resources} ID of a 
	 * string array of titles
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra key (<code>int</code>): the {@link android.content.res.Resources Resources} ID of a 
	 * string array of descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent extra key (<code>int</code>): the {@link android.content.res.Resources Resources} ID of a 
	 * string array of track types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent extra key (<code>boolean</code>): {@link Playlist} should be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Flag set by {@link #onStartCommand(Intent, int, int)}, in response to {@link #ACTION_CANCEL}, signalling
	 * that the current request is cancelled.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Status of the current task, also written to {@link android.content.SharedPreferences SharedPreferences}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Long-running task to load a stored <code>Playlist</code> from, or save it to, the filesystem.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * Long-running task which expands a <code>Playlist</code> from resource string arrays.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory <code>Playlist</code> instance, set after successfully loading or expanding.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Static accessor for the {@link #currentPlaylist} instance. 
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance; IntentService stops itself once
		// its queue is empty, and client code reads the playlist afterwards.
		return currentPlaylist;
	}
	
	/**
	 * Static mutator for the {@link #currentPlaylist}.
	 * @see #currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Written from the worker thread in onHandleIntent() and read statically by client code.
		currentPlaylist = playlist;
	}

	/**
	 * Creates the service and names its worker thread.
	 */
	public Audio264688_PlaylistManager() {
		// The name given to super() is used by IntentService to name its worker thread, on which
		// onHandleIntent() runs each request in turn.
		super("Audio264688_PlaylistManager");
	}
	
	/**
	 * Load <code>Playlist</code> instance from the local file system.
	 * 
	 * @param filename  Playlist filename to load
	 * @param maxAge    time-to-live in miliseconds. If a <code>Playlist</code> is any older,
	 *                  it is stale and not returned
	 * @return          a usable Playlist, or a <code>null</code> instance
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null ) {
			try {
				// The clock is read before load(), so time spent loading is not counted in the
				// playlist's age.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the load was cancelled or failed without an exception, the status is
				// ERROR_LOADING and null is returned; the caller reports a cancel as
				// CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// a playlist older than maxAge is stale and needs to be expanded again
					long age = timestamp - playlistStore.lastModified;
					// A maxAge of zero or less turns off the age check. A negative age, meaning a
					// saved timestamp in the future, counts as stale. Example: with the default
					// TTL of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms
					// and is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or the code will not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
		
	/**
	 * Reads the last status written to {@link android.content.SharedPreferences SharedPreferences}, or
	 * {@link PlaylistStatus#UNKNOWN} if none has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; 
		String prefsName = PLAYLIST_MANAGER_PREFS_FILENAME; 	// Preference filename
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
		// The "STATUS" key must match the key written in setStatus().
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return (playlistStatus);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving(), because an expand request
		// can be followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Save a <code>Playlist</code> to file.
	 * 
	 * @param playlist  <code>Playlist</code> to save
	 * @param filename  filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename still ends in a status change and an error
		// broadcast, so listeners always hear a result.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile (playlist);
			
			if (playlistStore == null) return;
			
			try {
				// Status becomes SAVED only after save() returns without throwing; the broadcast
				// below carries the filename.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast that playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(BC_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(BC_EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * Updates {@link #status} and writes it to
	 * {@link android.content.SharedPreferences SharedPreferences}, so that it can be read
	 * statically via {@link #getStatus(ContextWrapper)}.
	 * 
	 * @param newStatus new status value
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		String prefsName = PLAYLIST_MANAGER_PREFS_FILENAME; 	// Preference file	
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus() called from other components sees
				// this value before the worker moves to the next step.
				editor.commit();
			}
		}
	}
	
	/**
	 * When a playlist-related async task throws an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BC_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// broadcastError() sends the current status, so callers must call setStatus() before it.
		broadcast.putExtra(BC_EXTRA_STATUS, status.name());     // send with extra status
		if (filename != null) {
			broadcast.putExtra(BC_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(BC_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	
	/**
	 * Once, when the {@link android.app.IntentService IntentService} client is first initialised. 
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Called once when the {@link android.app.IntentService IntentService} client is no longer used and is shutting down.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load, or a save that started outside a
		// SAVING status, is forced to stop.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;	// force threads to stop!
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles all incoming Intents in a background thread. For {@link #ACTION_LOAD}, a playlist is loaded
	 * from a local file. For {@link #ACTION_EXPAND}, the {@link #currentPlaylist} is expanded from resource
	 * string arrays and optionally saved. For {@link #ACTION_SAVE}, the {@link #currentPlaylist} is saved.
	 * Results are reported by broadcasts.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// load "current" Playlist, if one exists
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_TTL);	
				if (filename != null && !"".equals(filename)) {
					Playlist nextPlaylist = loadPlaylist(filename, maxAge);
					
					// Any cancellation takes priority over a loaded playlist, so a cancelled load
					// never replaces the current playlist.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (nextPlaylist != null) {
						// broadcast that Playlist has been loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BC_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist() see the new one.
						setCurrentPlaylist(nextPlaylist);
						broadcast.putExtra(BC_EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						// broadcast that a Playlist is not available
						Intent broadcast = new Intent();
						broadcast.setAction(BC_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(BC_EXTRA_STATUS, status.name()); 
						broadcast.putExtra(BC_EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist nextPlaylist = null;
				// broadcast errors against the playlist being expanded (i.e. the current playlist)
				Playlist currentPlaylist = getCurrentPlaylist();	
				// initialise expander
				if (currentPlaylist != null) {
					// The ID is captured before expansion so that error broadcasts name the
					// playlist that was being expanded.
					String oldPlaylistId = currentPlaylist.id;
					// A missing extra leaves 0, which is not a valid resource ID, and
					// getStringArray() then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still passes this check; savePlaylist() then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
		
					// This handles a cancel that arrived before the expander was created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
									currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander's constructor takes only the ID and name, so the
								// other metadata is copied over here.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.language = currentPlaylist.language;
								playlistExpander.className = currentPlaylist.className;
								nextPlaylist = playlistExpander.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (nextPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast that Playlist has been expanded
						if (nextPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BC_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers see
							// the expanded playlist.
							setCurrentPlaylist(nextPlaylist);
							broadcast.putExtra(BC_EXTRA_PLAYLIST_ID, nextPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves the final status to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(nextPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();   
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Always called each time a new {@link android.content.Intent Intent} is handled with 
	 * {@link android.content.Context#startService(Intent) startService(Intent)}. The code 
	 * responds to {@link #ACTION_CANCEL} by forcing async threads ({@link #playlistStore} and 
	 * {@link #playlistExpander}) to stop. It calls {@link android.app.Service#stopSelf() stopSelf()}
	 * to ensure that this <code>IntentService</code> instance is stopped as soon as possible.
	 * 
	 * @see android.app.IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread while onHandleIntent() may be busy on the
		// worker thread. Cancellation therefore takes effect here through the volatile fields
		// instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start ID stops the service even if requests are still queued,
			// and onDestroy() then cancels any remaining task.
			stopSelf();
		}
		
		// The intent is still passed to super(), so ACTION_CANCEL also reaches onHandleIntent(),
		// where it does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}
}
