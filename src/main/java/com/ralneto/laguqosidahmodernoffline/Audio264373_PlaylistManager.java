package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves the playlist on a background thread.
 * 
 * The current status is stored in the shared preferences, and the results are sent as broadcast intents.
 */
public class Audio264373_PlaylistManager 
	extends IntentService {

	/**
	 * Mirrored into SharedPreferences by setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread and never cleared. Once CANCEL arrives, every later LOAD handled by
	 * this instance reports cancellation, and EXPAND skips expansion.
	 */
	private volatile boolean cancelRequested;
    
    /**
     * Static so it outlives each service instance and can be read by other components through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Kept in a field so that CANCEL and onDestroy, running on the main thread, can stop the work
     * in progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio264373_PlaylistManager() {
		super("Audio264373_PlaylistManager");
	}// end of constructor

	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }// end of method

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * maxAgeMilliSeconds specifies how old the file can be and still be loaded; a value that is not positive disables the check.
	 * If the file is too old or doesn't exist, no playlist is returned.
	 * 
	 * @param filename The name of the playlist file.
	 * @param maxAgeMilliSeconds The maximum age that a loadable playlist can be.
	 * @return The loaded playlist, or null.
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
    	// The time is taken before loading, so load time does not add to the file's age. A
    	// modification time in the future (negative age) also counts as stale. Example: with a
    	// one-day limit, a 25-hour-old file sets STALE and returns null. A cancelled or failed
    	// load returns null with ERROR_LOADING; the caller reports a cancel as CANCELLED_LOADING.
    	Playlist retval = null;
    	playlistLoader = new Playlist.PlaylistFile();
    	if(playlistLoader != null) {
    		try {
    			final long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    				final long age = now - playlistLoader.lastModified;
    				if((0 < maxAgeMilliSeconds) && ((age < 0) || (age > maxAgeMilliSeconds))) setStatus(PlaylistStatus.STALE);
    				else {
    					retval = playlistLoader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    				}// end of inner if else
    			} else setStatus(PlaylistStatus.ERROR_LOADING);// end of inner if
    		}// end of try
    		catch(final FileNotFoundException fnfEx) { setStatus(PlaylistStatus.NOT_FOUND); }
    		catch(final IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}// end of catch IOException
    	}// end of outer if
    	return retval;
    }// end of method
    
    /**
     * Reads the saved status of the playlist manager.
     * 
     * @param context The context wrapper instance.
     * @return The saved status, or PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	String playlistStatus = null;
    	// The preference file name and the "STATUS" key must match setStatus.
    	final SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager", Context.MODE_PRIVATE);
    	if(sharedPreferences != null) {
    		if(sharedPreferences.contains("STATUS")) {
    			playlistStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		} else playlistStatus = PlaylistStatus.UNKNOWN.name();
    		// valueOf throws if the stored name is no longer an enum constant, so renaming a
    		// constant breaks values already stored.
    		retval = PlaylistStatus.valueOf(playlistStatus);
    	}// end of outer if
    	return retval;
    }// end of method
     
    /**
     * Sets the current playlist.
     * 
     * @param playlist A Playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }// end of method
    
    /**
     * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING. An
     * IOException also ends up there. Only a successful save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if((null != playlist) && (null != filename) && (!"".equals(filename))) { // playlist and filename are not null nor an empty String.
    		setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistFile(playlist);
    		if(null == playlistLoader) return;
    		try {
    			playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename); // Include the filename for the saved playlist.
    			sendBroadcast(broadcastIntent);
    			return;
    		} catch(final IOException e) { e.printStackTrace(); }
    	}// end of outer if
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }// end of method
    
    /**
     * Sets and Saves the status of the playlist manager.
     * 
     * @param playlistStatus The status.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
    	// The field and the stored value are updated together. commit writes synchronously, so a
    	// getStatus call made right after sees the new value.
    	status = playlistStatus;
    	final SharedPreferences sharedPreferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager", Context.MODE_PRIVATE);
    	if(sharedPreferences != null) {
    		final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
    		if(sharedPrefsEditor != null) {
    			sharedPrefsEditor.putString("STATUS", playlistStatus.name());
    			sharedPrefsEditor.commit();
    		}// end of inner if
    	}// end of outer if
    }// end of method
    
    /**
     * Broadcasts a playlist status error.
     * 
     * @param filename The playlist file name, added if not null.
     * @param playlistId The playlist ID, added if not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the status already set, so callers must call setStatus first.
    	broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
    	if(null != filename) broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
    	if(null != playlistId) broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(broadcastIntent);
    }// end of method
    
    /**
     * Checks whether the playlist is being expanded.
     * 
     * @param context The context wrapper instance.
     * @return <b>true</b> if status is PlaylistStatus.EXPANDING, <b>false</b> otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }// end of method
    
    /**
     * Checks whether the playlist is being loaded or expanded.
     * 
     * @param context The context wrapper instance.
     * @return <b>true</b> if status is Loading or Expanding, <b>false</b> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = getStatus(context);
    	return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }// end of method
    
    /**
     * Checks whether the playlist is being saved or expanded.
     * 
     * @param context The context wrapper instance.
     * @return <b>true</b> if status is PlaylistStatus.SAVING or, PlaylistStatus.EXPANDING, <b>false</b> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = getStatus(context);
    	return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }// end of method
    
    /**
     * Called by the Android system when it first creates this service.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    }// end of onCreate
    
    /**
     * Called when the service is being destroyed.
     */
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Loads are cancelled by setting their state
    	// directly.
    	if((status != PlaylistStatus.SAVING) && (null != playlistLoader)) {
            if(playlistLoader.isRunning() || playlistLoader.isPending()) playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	}// end of outer if
        if((null != playlistExpander) && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
    	super.onDestroy();
    }// end of onDestroy
    
    /**
     * Called on the worker thread with the Intent that was passed to Context#startService(Intent).
     * 
     * @param intent The onStart intent.
     */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(null != intent) {
			final String intentAction = intent.getAction();
			if("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.action.LOAD".equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
				// Defaults to one day. A value of 0 or less disables the age check.
				final long maxAgeMilliSeconds = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
	        		final Playlist loadPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
	        		// Checked after loading returns, because CANCEL can arrive while the load
	        		// runs. A cancelled expander left over from an earlier EXPAND in this instance
	        		// also counts.
	        		if(cancelRequested || ((null != playlistLoader) && playlistLoader.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} else if(null == loadPlaylist) {
		        		final Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
			        	broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
			        	sendBroadcast(broadcastIntent);
		        	} else if(null != loadPlaylist) {
		        		final Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// The shared playlist is replaced only when a load succeeds.
		        		currentPlaylist = loadPlaylist;
		        		broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename); // Include the filename for loaded playlist.
		        		sendBroadcast(broadcastIntent);
		        	}// end of outer if else if
				}// end of middle if else
				
			} else if("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.action.EXPAND".equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a setCurrentPlaylist call during expansion does not change the
				// playlist being expanded.
				final Playlist originalPlaylist = currentPlaylist;
				if(null != originalPlaylist) {
					Playlist expandPlaylist = null;
					final String playlistId = originalPlaylist.id;
					// All four ids are needed. The default of 0 is not a valid resource id, and
					// getStringArray throws NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing (null) filename still allows
					// saving, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if(null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if(null != playlistExpander) {
								final String[] filesArray = resources.getStringArray(filesResId);
				        		final String[] titlesArray = resources.getStringArray(titlesResId);
				        		final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
				        		final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
				        		playlistExpander.description = originalPlaylist.description;
				        		playlistExpander.author = originalPlaylist.author;
				        		playlistExpander.link = originalPlaylist.link;
				        		playlistExpander.category = originalPlaylist.category;
				        		expandPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}// end of innermost if
						}// end of inner if
					}// end of inner if else
					// Checked again after build, because a cancel can arrive during expansion.
					if((null != playlistExpander) && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	} else if(null != expandPlaylist) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		if (expandPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandPlaylist;
							broadcastIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", expandPlaylist.id);
							sendBroadcast(broadcastIntent);
		        		}// end of inner if
		        		// Saving happens after the EXPANDED broadcast, so the status moves on to
		        		// SAVED or ERROR_SAVING.
		        		if(saveAfterExpanding) { //Save or not...
		        			savePlaylist(expandPlaylist, filename);
		        		}// end of inner if
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}// end of outer if else if
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}// end of if else (null != originalPlaylist)
			} else if("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.action.SAVE".equals(intentAction)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
				// playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME"));
			} else if("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.action.CANCEL".equals(intentAction)) {}// Cancel is handled in onStartCommand.
		}// end of outer if
	}// end of method

	/**
     * Called when the service is being started.
     * 
     * @param intent The intent.
     * @param startFlags Additional flags.
     * @param startId The request ID.
     * @return The start mode.
     */
    @Override
    public int onStartCommand(final Intent intent, final int startFlags, final int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect while
    	// onHandleIntent is still busy. super still queues the intent.
    	if((null != intent) 
    		&& ("com.ralneto.laguqosidahmodernoffline.Audio264373.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
    		cancelRequested = true;
    		if(null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    		}// end of inner if
            if(null != playlistExpander) playlistExpander.cancel();
    		stopSelf(); //This method causes the service to stop at the earliest opportunity.
    	}// end of outer if
    	return super.onStartCommand(intent, startFlags, startId);
    }// end of method
    
}// end of class Audio264373_PlaylistManager
