/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in CATEGORY. Each status change is kept in the status
 * field, which feeds the broadcast extras, and is also written to private SharedPreferences under
 * "STATUS", so the static isLoading, isSaving and isExpanding queries work from any context
 * without a service instance. The static currentPlaylist is shared between requests: LOAD and
 * EXPAND store their result there, EXPAND needs it already set, and SAVE writes whatever it holds.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, so it can flag the loader or
 * expander while onHandleIntent is still busy with them.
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

public class Audio264675_PlaylistManager extends IntentService {
	
	/* STATE VARIABLES AND METHODS */
	
	private volatile boolean cancelled;
    
	/**
	 * Holds the last status set by this instance; broadcastError and the not-loaded broadcast read
	 * this field, while the static queries read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	/**
	 * Static, so a loaded playlist outlives the service instance that loaded it, for as long as
	 * the process lives.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand request may end by saving the
	 * result.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
				context.getSharedPreferences(
						"com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager", 
						Context.MODE_PRIVATE);
		
        if (settings != null && settings.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(
        			settings.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
        }
        
        return status;
    }
	
	/**
	 * commit() writes synchronously on the calling worker thread, so the new status is stored
	 * before the request goes on to broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings =
				getSharedPreferences(
						"com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager", Context.MODE_PRIVATE);
		
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
	}
	
	/* BROADCAST ACTION AND CATEGORY CONSTANTS */
	
	public static final String ACTION_CANCEL = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD   = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR                = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.ralneto.laguqosidahmodernoffline.Audio264675.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    
	/* BROADCAST EXTRA CONSTANTS */
    
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID            = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID             = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME                = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS                  = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS";
    /**
     * When this extra is absent, LOAD uses 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS       = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    
	public Audio264675_PlaylistManager() {
		super("Audio264675_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public void onDestroy() {
		// A load is marked cancelled, but while the status is SAVING the loader is the one writing
		// the file and is left to run.
		if (status != PlaylistStatus.SAVING &&
			loader != null) {
			
			if (loader.isPending() || 
				loader.isRunning()) {
				
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || 
				expander.isRunning()) {
				
				expander.cancel();
			}
		}
		
        super.onDestroy();
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();

        	// The cancel intent is still passed to super.onStartCommand and queued, but
        	// onHandleIntent matches no branch for it and does nothing.
        	if (ACTION_CANCEL.equals(action)) {

               	cancelled = true;

        		if (loader != null) {
        			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        		}
        		
        		if (expander != null) {
        			expander.cancel();
        		}
        		
        		// stopSelf() with no start id stops the service even if other requests are still
        		// queued.
        		stopSelf();
        	}
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A null or empty filename never reaches loadPlaylist and goes straight to
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of the three cancel signals wins over the result: even a playlist that
					// was read is dropped, not stored, and CANCELLED_LOADING is reported.
					if (cancelled == false && 
						(loader == null || loader.isCancelled() == false) &&
						(expander == null || expander.isCancelled() == false)) {
						
						if (playlist != null) {
							// broadcast PLAYLIST_LOADED
							
							if (playlist != null) {
						
								final Intent completedIntent = new Intent();
								completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								completedIntent.addCategory(CATEGORY);
								
								// Stored before the broadcast is sent, so receivers can read it
								// through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								completedIntent.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(completedIntent);
							}
						}
						else {
							// no playlist loaded. broadcast PLAYLIST_NOT_LOADED
								
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(CATEGORY);
							
							// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, also when the loader failed without throwing.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						// cancelled. Broadcast ERROR

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				}
				else {
					// Invalid filename. Broadcast ERROR
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					
					// Each id goes to getStringArray unchecked, so all four extras have to name
					// string-array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
		
					// A null filename passes this test; savePlaylist then rejects it, giving an
					// ERROR_SAVING broadcast after the EXPANDED one.
					final boolean save = !"".equals(filename) && 
										 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// Only a cancel that arrives before expanding is caught here; a later one is
					// seen through expander.isCancelled() below.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
		
						final Resources res = getResources();
		
						if (res != null) {
							
							// Stored in the field before expand runs, so onStartCommand and
							// onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (expander != null) {
							
								final String[] files = res.getStringArray(filesResId);
							
								final String[] titles = res.getStringArray(titlesResId);
								
								final String[] descriptions = res.getStringArray(descrResId);
								
								final String[] trackTypes = res.getStringArray(typesResId);
								
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;

								expander.category = currentPlaylist.category;
								expander.language = currentPlaylist.language;
								
								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expand reports CANCELLED_EXPANDING even if build() returned a
					// playlist, and nothing is stored.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
								
						// broadcast PLAYLIST_EXPANDED
						
						if (playlist != null) {
					
							final Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completedIntent.addCategory(CATEGORY);
							
							// The expanded playlist replaces the one it was built from before the
							// broadcast goes out.
							setCurrentPlaylist(playlist);
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(completedIntent);
						}
						
						// Saving runs after the EXPANDED broadcast in the same worker call, moving
						// the status on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Invalid playlist data. Broadcast ERROR
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}					
				}
				else {
					// Invalid playlist. Broadcast ERROR

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// A null current playlist or filename is turned into ERROR_SAVING by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough. The age is measured from the time
	 * taken before loading. A maxAgeMillis of 0 or less disables the check. A negative age,
	 * meaning lastModified is in the future, counts as stale. Example: with the one-day default, a
	 * file saved 25 hours ago has an age of 90,000,000 ms, which is over 86,400,000, so the status
	 * is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		
		Playlist playlist = null;
		
		// Kept in the field so a cancel arriving on the main thread can mark it CANCELLED while
		// load runs.
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			
			try {

				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				
				// A cancelled load also records ERROR_LOADING here; onHandleIntent then sees the
				// cancel and overwrites it with CANCELLED_LOADING.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					
					final long playlistAge = now - loader.lastModified;
					
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set only after read returns; if read throws IOException the
						// status ends as ERROR_LOADING.
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reuses the loader field for the write, which is why onDestroy leaves the loader alone while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saved = false;
		
		if (playlist != null && 
			filename != null &&
			"".equals(filename) == false) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				// Only an IOException from save counts as a failure and leads to ERROR_SAVING;
				// other exceptions leave this method.
				setStatus(PlaylistStatus.SAVED);
				saved = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (saved) {
			final Intent completedIntent = new Intent();
			completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			completedIntent.addCategory(CATEGORY);
			
			completedIntent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(completedIntent);
		}
		else {
			// Error saving. Broadcast ERROR
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra comes from the field, so every caller sets the status first; the filename
	 * and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(CATEGORY);

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(errorIntent);
	}

}
