/*
 * Runs an IntentService that loads, expands and saves one shared playlist, handling LOAD, EXPAND
 * and SAVE on its worker thread one intent at a time. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so the static helpers can read progress from any
 * context, and each outcome is sent as a broadcast with filename, status or playlist id extras.
 * The playlist lives in a static field: LOAD and EXPAND replace it on success and SAVE writes it,
 * so EXPAND and SAVE act on whatever a prior LOAD, EXPAND or setCurrentPlaylist left there. CANCEL
 * is handled in onStartCommand by setting a flag, cancelling the live file or expander and
 * stopping the service.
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
 * onHandleIntent runs on IntentService's single worker thread, while onStartCommand and onDestroy
 * run on the main thread; the fields they share are volatile for that reason.
 */
public class Audio264689_PlaylistManager
extends IntentService
{
    public Audio264689_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio264689_PlaylistManager");
    }

    /**
     * Returns null until LOAD, EXPAND or setCurrentPlaylist has stored a playlist; being static,
     * it is shared by every instance and outlives the service.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the file's playlist with status FRESH only when the load neither failed nor was
     * cancelled and the age check passes; otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING. The PlaylistFile is kept in a field so onStartCommand and onDestroy can
     * cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist;
        long now;
        playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if(playlistFile == null)
        {
            playlist = null;
        }
        else
        {
            try
            {
                // The clock is read before the load, so age is measured from the moment loading
                // began.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // If the file reports cancelled or failed, nothing is read, null is returned
                // and the status is ERROR_LOADING; the caller reports a cancel as
                // CANCELLED_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long age;

                    // Example: lastModified 5,000 ms before now gives age 5,000; with maxAge 3,000
                    // the file is STALE and is never read.
                    age = now - playlistFile.lastModified;
                    playlist = null;

                    // A maxAge of 0 or less skips the check, so any file is read; with a positive
                    // maxAge, a negative age (modification time after now) also counts as stale.
                    if(maxAge > 0L)
                        if((age < 0L) || age > maxAge)
                        {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                            return playlist;
                        }

                    // Reading only after the age check keeps stale files unread.
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException e)
            {
                // NOT_FOUND is kept apart from ERROR_LOADING so the PLAYLIST_NOT_LOADED broadcast
                // can tell receivers which case happened.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch(IOException e)
            {
                // The playlist is still null here, whether the load or the read threw.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from preferences rather than the field, so it works without a service
     * instance; it gives UNKNOWN when no status was stored, and valueOf throws
     * IllegalArgumentException for a stored name that is no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences prefs;
        status = PlaylistStatus.UNKNOWN;
        // Must match the preferences name in setStatus, or readers will never see the stored
        // status.
        prefs = context.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs == null)
            status = PlaylistStatus.UNKNOWN;
        else
        if(prefs.contains("STATUS"))
        {
            String name;
            name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Seeds the playlist that EXPAND and SAVE act on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an ERROR
     * broadcast; an IOException during the write ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is stored before the write so onDestroy can see a save is under way and leave
            // the file uncancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if(playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast;
                broadcast = new Intent();
                broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error status below.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field for broadcastError and onDestroy, and the preferences for the static
     * readers; commit writes synchronously, so the status is stored before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor;
            editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; the filename and id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * All three checks read the last stored status, so they keep reporting it even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding;
        if(readStatus(context) == PlaylistStatus.EXPANDING)
            expanding = true;
        else
            expanding = false;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;
        boolean loadingOrExpanding;
        status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            loadingOrExpanding = true;
        else
            loadingOrExpanding = false;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;
        boolean savingOrExpanding;
        status = readStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            savingOrExpanding = true;
        else
            savingOrExpanding = false;
        return savingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save is left to finish; an unfinished load is marked cancelled by setting its state
        // directly.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Intents arrive here in order after onStartCommand has passed them on; CANCEL has already
     * taken effect by then.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action;
            action = intent.getAction();

            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist playlist;
                String filename;
                long maxAge;
                // LOADING is stored before the filename check so readers see work has begun; a
                // missing filename then turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                // The hex constant is the default maximum age in milliseconds when the extra is
                // absent; a caller can pass 0 to skip the age check.
                maxAge = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // The cancel checks below run after the load returns, so a CANCEL that arrives
                    // mid-load still discards the result.
                    playlist = loadPlaylist(filename, maxAge);

                    // A set cancel flag, or a file or expander that reports cancelled, turns the
                    // result into CANCELLED_LOADING even if a playlist was read.
                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent broadcast;
                                broadcast = new Intent();
                                broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist gets the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else
                        {
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing loaded.
                            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else
                    {
                        // This overwrites the status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist playlist;
                // Without a stored playlist, EXPAND ends in ERROR_EXPANDING with an ERROR
                // broadcast that has no filename or id.
                playlist = currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);

                if(playlist != null)
                {
                    String playlistId;
                    playlistId = playlist.id;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    String filename;
                    boolean saveAfterExpanding;
                    // A missing resource-id extra leaves 0, which names no resource, so
                    // getStringArray below would throw Resources.NotFoundException; the caller
                    // must supply all four ids.
                    filesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                    saveAfterExpanding = false;

                    // A null filename passes this test; if saving was requested, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        boolean saveRequested;
                        saveRequested = intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        saveAfterExpanding = saveRequested;
                    }

                    Playlist expandedPlaylist;
                    expandedPlaylist = null;

                    // The flag is set by CANCEL on the main thread; checking it here skips the
                    // resource reads and the expansion.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    if(playlist != null)
                    {
                        Resources resources;
                        resources = getResources();

                        if(resources != null)
                        {
                            // Stored in the field before expanding so CANCEL or onDestroy can
                            // cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if(playlistExpander != null)
                            {
                                String description;
                                String files[];
                                String titles[];
                                String descriptions[];
                                String trackTypes[];
                                description = playlist.description;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The header fields carry over from the source playlist to the expanded one.
                                playlistExpander.description = description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                playlistExpander.className = playlist.className;
                                // expandedPlaylist stays null if getResources returned null, which
                                // leads to ERROR_EXPANDING below.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As in LOAD, a cancelled expander gives CANCELLED_EXPANDING.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    if(expandedPlaylist != null)
                    {
                        // The status goes from EXPANDED through SAVING to SAVED or ERROR_SAVING
                        // when a save follows.
                        setStatus(PlaylistStatus.EXPANDED);

                        if(expandedPlaylist != null)
                        {
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, the static playlist is replaced before the broadcast;
                            // the id sent is the expanded playlist's.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the save result.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves the static playlist; savePlaylist stores SAVING again, or ERROR_SAVING if
                // nothing is stored.
                setStatus(PlaylistStatus.SAVING);
                String filename;
                filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.CANCEL".equals(action))
                ;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL acts at once instead of waiting
     * behind the intent being handled; every intent, CANCEL included, is still passed to super and
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action;
            action = intent.getAction();

            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is never cleared on this instance, so later intents handled by it also
                // see cancel.
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels any file or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives service instances and is reachable through the static
     * getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread and read on the worker thread; volatile makes the write visible
     * there.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander of the latest EXPAND so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the file of the latest load or save, replaced by each call, for cancellation from the
     * main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Starts as UNKNOWN in each new instance; the ERROR and PLAYLIST_NOT_LOADED broadcasts report
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
