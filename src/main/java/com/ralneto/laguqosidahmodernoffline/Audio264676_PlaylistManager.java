/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time, and reports
 * each outcome as a broadcast. onHandleIntent dispatches by action: LOAD reads a saved file
 * through loadPlaylistFile, EXPAND builds a new playlist from string-array resources around the
 * current one, and SAVE writes the current playlist through savePlaylist. A successful load or
 * expand replaces the static currentPlaylist. Each step of status is kept in a field and also
 * written to SharedPreferences, so other components can poll it through the static status helpers.
 * ACTION_CANCEL takes effect in onStartCommand on the main thread, which flags the active loader
 * and expander before stopping the service.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264676_PlaylistManager extends IntentService {
    /** Last loaded or expanded playlist, shared with other components. */
    private static Playlist currentPlaylist;

    /** Current status (SAVING, LOADING, etc) */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /** Used by onDestroy to cancel the PlaylistFile */
    private volatile Playlist.PlaylistFile  loader;

    /** Used by onDestroy to cancel the PlaylistExpander */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true by onStartCommand on the main thread and read by the worker in onHandleIntent;
     * volatile so the worker sees the change. Nothing in this class sets it back, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /***********************************************************************************
     * Constants
     ***********************************************************************************/

    private static final String
            STATUS_PREF      = "com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager",
            STATUS_KEY       = "STATUS";

    /***********************************************************************************
     * Public actions, broadcast events and extras
     ***********************************************************************************/

    public static final String

            // Prefix for the actions and broadcast events
            NAMESPACE             = "com.ralneto.laguqosidahmodernoffline.Audio264676.PlaylistManager",

            ACTION_LOAD           	= NAMESPACE + ".action.LOAD",
            ACTION_CANCEL           = NAMESPACE + ".action.CANCEL",
            ACTION_EXPAND           = NAMESPACE + ".action.EXPAND",
            ACTION_SAVE             = NAMESPACE + ".action.SAVE",

            // Broadcast events
            EVENT_PLAYLIST_EXPANDED	= NAMESPACE + ".broadcast.PLAYLIST_EXPANDED",
            EVENT_PLAYLIST_LOADED 	= NAMESPACE + ".broadcast.PLAYLIST_LOADED",
            EVENT_PLAYLIST_NOT_LOADED= NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED",
            EVENT_PLAYLIST_SAVED    = NAMESPACE + ".broadcast.PLAYLIST_SAVED",
            EVENT_ERROR             = NAMESPACE + ".broadcast.ERROR",

            // Extras
            DESCRIPTIONS_RES_ID     = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            FILES_RES_ID            = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID",
            FILENAME                = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME",
            MAX_AGE                 = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            PLAYLIST_ID             = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID",
            SAVE_AFTER_EXPANDING    = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            STATUS                  = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS",
            TITLES_RES_ID           = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID",
            TRACK_TYPES_RES_ID      = "com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*****************************************************************************************
     * Methods
     ******************************************************************************************/

    public Audio264676_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio264676_PlaylistManager");
    }

    // May return null if no playlist has been loaded or expanded yet
    static Playlist getCurrentPlaylist()
    {
        // Static, so it is shared with every component in the package; it is written on the worker
        // thread after a successful load or expand.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /* Returns null on any error. The status is set to STALE when the saved file is
     * older than maxAge (if maxAge > 0), FRESH on success, NOT_FOUND when the file
     * doesn't exist and ERROR_LOADING on other I/O errors.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark this load cancelled while it
        // runs on the worker thread.
        loader = new Playlist.PlaylistFile();

        try
        {
            if (loader != null)
            {
                // Taken before load() so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null with ERROR_LOADING; the caller reports a
                // cancel as CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with the default maxAge of 86400000 and a file last modified
                    // 90000000 ms ago, age exceeds maxAge, so the status becomes STALE and null is
                    // returned.
                    long age = now - loader.lastModified;
                    // maxAge <= 0 turns the age check off. A negative age means the saved
                    // lastModified is later than now, and that also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // The file is only read after it passes the age check, so a stale file is
                        // never parsed.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH); // no event
                    }
                }
                else
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null covers STALE, NOT_FOUND and ERROR_LOADING; the caller tells them apart through the
        // status field.
        return playlist;
    }

    // Saves the playlist to the given file and broadcasts EVENT_PLAYLIST_SAVED,
    // or EVENT_ERROR with status ERROR_SAVING on failure
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts as true so a null playlist or a null or empty filename goes straight to the
        // ERROR_SAVING path below.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel reaches this save; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            try
            {
                if (loader != null) {
                    loader.save(this, filename);
                    // SAVED is written before the broadcast, so a receiver that calls getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent popup_intent = new Intent();
                    popup_intent.setAction(EVENT_PLAYLIST_SAVED);
                    popup_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    popup_intent.putExtra(FILENAME, filename);
                    sendBroadcast(popup_intent);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING because setStatus runs first; the filename
            // extra is left out when it is null.
            broadcastError(filename, null);
        }
    }

    // Keeps the status in memory and persists it to SharedPreferences
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory copy is what onDestroy and broadcastError read.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows; this runs on the worker thread or in onDestroy.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts EVENT_ERROR with the current status and, when given, the filename
     * and the playlist ID.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the failing status before calling this.
        intent.putExtra(STATUS, status.name());

        if (filename != null)
            intent.putExtra(FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }

    /**
     * Reads the stored status rather than a live service, so it answers from any context even when
     * the service is not running, reporting whatever was last written.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = getStatus(context);
        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = getStatus(context);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = getStatus(context);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the last status from SharedPreferences, or UNKNOWN if not available.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);

        // The stored string must be the name of a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException; without the key the result stays UNKNOWN.
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /***********************************************************************************
     * Base class method overrides
     ***********************************************************************************/

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A loader that is running or pending is marked cancelled unless a save is in progress, and
     * any running or pending expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the PlaylistFile unless it is saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

        // Cancel the PlaylistExpander
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so pollers see the job start
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day in milliseconds; a value of zero or less turns the age check
                // off in loadPlaylistFile.
                long max_age = intent.getLongExtra(MAX_AGE, 86400000L); // one day

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylistFile(filename, max_age);
                    // The cancelled flag is checked as well as the loader, since a cancel can
                    // arrive while the load runs; an expander left in the field by an earlier
                    // EXPAND is checked too.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // LOADED Notification
                        if (playlist != null)
                        {
                            Intent popup_intent = new Intent();
                            popup_intent.setAction(EVENT_PLAYLIST_LOADED);
                            popup_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one; the status stays FRESH.
                            setCurrentPlaylist(playlist);
                            popup_intent.putExtra(FILENAME, filename);
                            sendBroadcast(popup_intent);
                        }
                    }
                    else
                    {
                        // NOT_LOADED Notification
                        Intent popup_intent = new Intent();
                        popup_intent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        popup_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylistFile left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        popup_intent.putExtra(STATUS, status.name());
                        popup_intent.putExtra(FILENAME, filename);

                        sendBroadcast(popup_intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                String playlist_id = null;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // Saved early so the error broadcasts below can name the playlist.
                    playlist_id = currentPlaylist.id; // in case of error
                    int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Example: a null filename gives "".equals(null) false, so saving depends on
                    // the extra alone and savePlaylist then reports ERROR_SAVING; an empty
                    // filename turns saving off.
                    boolean saveAfterExpanding = !("".equals(filename));
                    saveAfterExpanding = saveAfterExpanding
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before expansion starts ends the job here, with no
                    // expander created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        // Expand the playlist from the string array resources named in the extras
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);

                                // The new playlist takes its metadata from the current one; only
                                // the tracks come from the resources.
                                expander.description 	= currentPlaylist.description;
                                expander.image 	= currentPlaylist.image;
                                expander.author 	= currentPlaylist.author;
                                expander.link 	= currentPlaylist.link;
                                expander.className = currentPlaylist.className;

                                // The four arrays come from the resource IDs in the extras.
                                playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Checked before the playlist, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, currentPlaylist.id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            Intent popup_intent = new Intent();
                            popup_intent.setAction(EVENT_PLAYLIST_EXPANDED);
                            popup_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // read the expanded one.
                            setCurrentPlaylist(playlist);
                            popup_intent.putExtra(PLAYLIST_ID, playlist.id);
                            sendBroadcast(popup_intent);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        // Reached when build() gave null or getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, currentPlaylist.id);
                    }
                }
                else
                {
                    // No playlist has been loaded or expanded, so playlist_id is still null and
                    // the broadcast has no PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist; savePlaylist reports ERROR_SAVING if it is
                // still null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy instead of waiting behind the running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // Cancel the PlaylistFile
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

                // Cancel the PlaylistExpander
                if (expander != null)
                    expander.cancel();

                // Asks the service to stop, so onDestroy runs its own cancellation once the
                // service is torn down.
                stopSelf();
            }
        }

        // The base class still queues every intent, CANCEL included; onHandleIntent does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
