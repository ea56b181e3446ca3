/*
 * An IntentService that loads, expands and saves one shared playlist, recording each step's
 * outcome as a PlaylistStatus in a field and in private SharedPreferences. Other components read
 * that status through the static getStatus and isLoading/isSaving/isExpanding helpers. LOAD reads
 * a playlist file and keeps it as the static current playlist if it is recent enough. EXPAND
 * rebuilds the current playlist from four string-array resources and can chain into a save, and
 * SAVE writes the current playlist out. Results go out as broadcasts with filename, playlist id or
 * status extras, and a CANCEL intent is caught in onStartCommand before it reaches the worker
 * thread.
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

public class Audio264674_PlaylistManager extends IntentService
{

    /**
     * The string passed to super names the worker thread. The initial UNKNOWN status is set only
     * in memory and is not written to preferences, so getStatus keeps returning whatever an
     * earlier instance last persisted.
     */
    public Audio264674_PlaylistManager()
    {
        super("Audio264674_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the static playlist shared by every instance, which onHandleIntent replaces on the
     * worker thread after a successful LOAD or EXPAND.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file passes
     * the age check; otherwise it returns null and the status says why. A maxAgeMillis of zero or
     * less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before load(), so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancel or failure the status is ERROR_LOADING; the caller reports a cancel
                // as CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long age = now - playlistStore.lastModified;
                    // A negative age means lastModified is later than now, and it is treated as
                    // stale like an over-age file. For example, with maxAgeMillis 1000 and a file
                    // modified 1500 ms ago, age is 1500 > 1000, so the status is STALE and read()
                    // is skipped.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a service instance; a missing key gives
     * UNKNOWN. The stored string must be a PlaylistStatus constant name for valueOf to succeed,
     * and setStatus only ever writes such names.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one setStatus writes to.
        SharedPreferences prefs = context.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, for example a SAVE before any LOAD, or a null or empty filename ends
        // here. An empty filename is still non-null, so broadcastError puts it into the FILENAME
        // extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing so that onDestroy, which skips the store while the status
        // is SAVING, leaves this store alone.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null)
            return;
        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when save() threw, because the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field used by broadcasts and the persisted value. commit() writes
     * synchronously, so a static getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
                return;
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so either check reports a
     * running expansion as busy.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra is taken from the status field, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A running or pending store is marked CANCELLED unless a save is in progress, and a pending
     * or running expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // The cancel checks come before the null check, so a cancelled load reports
                // CANCELLED_LOADING instead of the status loadPlaylist set. The cancelled flag is
                // set by onStartCommand.
                if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (loaded != null)
                {
                    if (loaded != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success. The broadcast carries
                        // just the filename, so receivers fetch the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                } else
                {
                    // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // or ERROR_LOADING, also when the read reported failure.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
            } else
            if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.EXPAND".equals(action))
            {
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist that the last LOAD, EXPAND or
                // setCurrentPlaylist left in place.
                Playlist source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each of the four IDs must name a string-array resource, because all four are
                // passed to getStringArray below.
                int filesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                // Saving follows only when the extra is true and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                playlist = null;
                if (!cancelled)
                {
                    playlist = source;
                    if (source != null)
                    {
                        Resources resources = getResources();
                        playlist = null;
                        if (resources != null)
                        {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand() runs. The metadata copied below carries
                            // the source's fields into the rebuilt playlist.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            playlist = null;
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.author = source.author;
                                expander.image = source.image;
                                expander.className = source.className;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else
                {
                    // A cancel that arrived before expansion started is reported with the source's
                    // id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                // This covers a cancel that arrived while expand() was running.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    // EXPANDED is set and broadcast before any save, so receivers learn of the
                    // expansion even if the save then fails and moves the status to ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    // The cancel action is handled here, before queued intents reach onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // setting these flags reaches a job that is already running. stopSelf ends the service,
        // which leads to onDestroy. The CANCEL intent still goes to super, and onHandleIntent
        // ignores its action.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.Audio264674.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are volatile because the main thread writes them in onStartCommand and
     * onDestroy while the worker thread reads them.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Once set, this flag stays true for the life of the instance, so later LOAD and EXPAND
     * intents in the same instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across instances and outlives any single run of the service.
     */
    private static Playlist currentPlaylist;
}
