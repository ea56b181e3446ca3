/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work from the intent action in onHandleIntent. Each stage writes its
 * progress both to the status field and to a private SharedPreferences entry, so the static
 * isExpanding-style helpers can read it from any context without a service instance. Results go
 * into the process-wide static currentPlaylist and are announced by broadcasts that carry
 * filename, status or playlist id extras. A CANCEL intent is caught in onStartCommand, on the main
 * thread, so it can set the cancelled flag and stop the running loader or expander while another
 * intent is still being handled.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264680_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance in the process: EXPAND uses it as its source, SAVE
     * writes it out, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work that is in flight, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand, then checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    public Audio264680_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio264680_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns null unless the file loads without being cancelled or failing and is no older than
     * maxAge, and sets the status to match. For example, with maxAge 86400000 and a file saved
     * 90000000 ms ago, diff exceeds maxAge, so the status is STALE and null is returned. A maxAge
     * of zero or less turns the age check off.
     */
    private Playlist readPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;

        //Assume failure unless we succeed
        loader = new Playlist.PlaylistFile();
        if (loader == null)
        {

        }
        else
        {
            try
            {
                // Taken before loading, so the time spent in load does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    final long savedTime = loader.lastModified;
                    final long diff = now - savedTime;
                    // A negative diff means the saved time lies after now, and that is also
                    // treated as STALE.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Parsed only after the freshness check passes, so a stale file is never
                        // read into a playlist here.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (final FileNotFoundException notFound)
            {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioEx)
            {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return result;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when the key is absent. The
     * stored string always comes from status.name(), so valueOf maps it back to the constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name has to match the one setStatus writes, or the status will
        // always read as UNKNOWN.
        final SharedPreferences prefs = context.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistFile. On success it sets SAVED, broadcasts PLAYLIST_SAVED with
     * the filename and returns early. A null playlist, a null or empty filename, or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {

        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcast);

                    // Returning here skips the error status and the error broadcast below.
                    return;
                }
                catch (final IOException ioEx)
                {
                    ioEx.printStackTrace();
                }
            }
        }

        // Reached on invalid input or after an IOException. The status has to be set before
        // broadcastError, which copies it into the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. commit writes synchronously on
     * this worker thread.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status as the STATUS extra, so receivers can tell which failure
     * happened, which means callers must set the status first. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String sourcePlaylistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
        }

        if (sourcePlaylistId != null)
        {
            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        }

        sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status, so it reports the last stage written even when no service
     * instance is running.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // The loader is marked cancelled only when the status is not SAVING, which leaves the
        // loader of a save in progress alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is written before any checks, so helpers such as isLoadingOrExpanding
                // report the load at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = readPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if readPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new one. The status stays FRESH
                            // from readPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status set by readPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    }

                }
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the source partway through the expansion.
                final Playlist current = currentPlaylist;

                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String sourcePlaylistId = current.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent and is
                    // turned into a string array below.
                    final int filesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                    // When the filename is "", saving is off whatever the flag says. A null
                    // filename gives a false equals result, so the flag decides, and savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    final boolean shouldSave = ("".equals(saveFileName) ? false : intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        Resources res = getResources();
                        if (res == null)
                        {

                        }
                        else
                        {
                            // The expander starts from the source playlist's id and title. The
                            // metadata copied below carries its description, language, link,
                            // category and className over to the expanded playlist.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander == null)
                            {

                            }
                            else
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = current.description;
                                expander.language = current.language;
                                expander.link = current.link;
                                expander.category = current.category;
                                expander.className = current.className;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and build returns the finished
                                // playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so an expansion cancelled partway reports
                    // CANCELLED_EXPANDING rather than success or a generic error.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is replaced before the broadcast, and the broadcast
                            // carries the new playlist's id rather than the source id.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast, so PLAYLIST_EXPANDED comes
                        // before PLAYLIST_SAVED or the error broadcast. The status then moves from
                        // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (shouldSave)
                        {
                            savePlaylist(playlist, saveFileName);
                        }
                    }
                }
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds at this point. When it is null,
                // savePlaylist ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.CANCEL".equals(action))
            {

            }
        }

        return;
    }

    /**
     * Runs on the main thread for every start, before the intent is queued. A CANCEL handled only
     * in onHandleIntent would wait behind the intent now being processed. stopSelf asks the
     * service to stop, and onDestroy then repeats the loader and expander checks.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && "com.ralneto.laguqosidahmodernoffline.Audio264680.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
