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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread and
 * reports each outcome by broadcast. Progress is kept both in the status field and in shared
 * preferences under "STATUS", so other components can query it through the static helpers without
 * binding.
 */
public class Audio264689_PlaylistManager
extends IntentService
{
    public Audio264689_PlaylistManager()
    {
        super("Audio264689_PlaylistManager");
    }

    /**
     * currentPlaylist is static, so every instance shares it and it outlives a destroyed service
     * within the process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null on every failure; the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist;
        long time;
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
                time = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // If the file reports cancelled or failed, nothing is read, null is returned
                // and the status is ERROR_LOADING; the caller reports a cancel as
                // CANCELLED_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long lastModified;

                    // Age of the file in ms. A negative age (a timestamp in the future) counts as
                    // stale, as does any age above maxAge; a maxAge of 0 or less skips the check.
                    lastModified = time - playlistFile.lastModified;
                    playlist = null;

                    if(maxAge > 0L)
                        if((lastModified < 0L) || lastModified > maxAge)
                        {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                            return playlist;
                        }

                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works with no service running. The
     * preferences name must match the one in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        SharedPreferences sharedpreferences;
        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager", Context.MODE_PRIVATE);

        if(sharedpreferences == null)
            playliststatus = PlaylistStatus.UNKNOWN;
        else
        if(sharedpreferences.contains("STATUS"))
        {
            String s;
            s = sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf accepts only exact PlaylistStatus names, as written by setStatus.
            playliststatus = PlaylistStatus.valueOf(s);
        }

        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if(playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent;
                intent = new Intent();
                intent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps the success path out of the error handling below.
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value. broadcastError reads the field, so this must run before it.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager", Context.MODE_PRIVATE);

        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor;
            editor = sharedpreferences.edit();

            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field. Filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * EXPANDING counts as both loading and saving for these checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        boolean flag;
        playliststatus = readStatus(contextwrapper);
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        boolean flag;
        playliststatus = readStatus(contextwrapper);
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a pending load is marked cancelled. The
        // expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String s;
            s = intent.getAction();

            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.LOAD".equals(s))
            {
                Playlist playlist;
                String s1;
                long l;
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole
                // request, including an empty-filename rejection.
                setStatus(PlaylistStatus.LOADING);
                s1 = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                // The default max age 0x5265c00 ms is 86,400,000 ms, one day.
                l = intent.getLongExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);

                if(s1 == null || "".equals(s1))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                }
                else
                {
                    playlist = loadPlaylist(s1, l);

                    // A set cancel flag, or a file or expander that reports cancelled, turns the
                    // result into CANCELLED_LOADING even if a playlist was read.
                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent intent1;
                                intent1 = new Intent();
                                intent1.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is assigned before the broadcast, so receivers
                                // can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                intent1.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", s1);
                                sendBroadcast(intent1);
                            }
                        } else
                        {
                            // A null result is not sent as an ERROR broadcast. The STATUS extra
                            // carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent intent2;
                            intent2 = new Intent();
                            intent2.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            intent2.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME", s1);
                            sendBroadcast(intent2);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    }
                }
            } else
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.EXPAND".equals(s))
            {
                Playlist playlist1;
                // The request expands the playlist captured here. A later setCurrentPlaylist does
                // not change it.
                playlist1 = currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);

                if(playlist1 != null)
                {
                    String s2;
                    s2 = playlist1.id;
                    int i;
                    int j;
                    int k;
                    int i1;
                    String s3;
                    boolean flag;
                    // Resource ids default to 0, which is never a valid id, and getStringArray
                    // then throws Resources.NotFoundException. Callers must supply all four.
                    i = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    j = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    k = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    i1 = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    s3 = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                    flag = false;

                    // A null filename still passes this test, so SAVE_AFTER_EXPANDING is honoured
                    // and savePlaylist then reports ERROR_SAVING. Only an empty string disables
                    // saving.
                    if(!"".equals(s3))
                    {
                        boolean flag2;
                        flag2 = intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        flag = flag2;
                    }

                    Playlist playlist2;
                    playlist2 = null;

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    }
                    else
                    if(playlist1 != null)
                    {
                        Resources resources;
                        resources = getResources();

                        if(resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);

                            if(playlistExpander != null)
                            {
                                String s4;
                                String as[];
                                String as1[];
                                String as2[];
                                String as3[];
                                s4 = playlist1.description;
                                as = resources.getStringArray(i);
                                as1 = resources.getStringArray(j);
                                as2 = resources.getStringArray(k);
                                as3 = resources.getStringArray(i1);
                                // The header fields carry over from the source playlist to the expanded one.
                                playlistExpander.description = s4;
                                playlistExpander.category = playlist1.category;
                                playlistExpander.link = playlist1.link;
                                playlistExpander.author = playlist1.author;
                                playlistExpander.className = playlist1.className;
                                // Arrays are passed in this order: files, titles, descriptions,
                                // track types.
                                playlist2 = playlistExpander.expand(as, as1, as2, as3).build();
                            }
                        }
                    }

                    // As in LOAD, a cancelled expander gives CANCELLED_EXPANDING.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                    }
                    else
                    if(playlist2 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(playlist2 != null)
                        {
                            Intent intent3;
                            intent3 = new Intent();
                            intent3.setAction("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist2;
                            intent3.putExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            sendBroadcast(intent3);
                        }

                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if(flag)
                            savePlaylist(playlist2, s3);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.SAVE".equals(s))
            {
                // SAVE always writes currentPlaylist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String s5;
                s5 = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, s5);
            } else
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.CANCEL".equals(s))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null)
        {
            String s;
            s = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
            // takes effect while a LOAD or EXPAND is still running on the worker, and the queued
            // copy does nothing in onHandleIntent.
            if("com.ralneto.laguqosidahmodernoffline.Audio264689.PlaylistManager.action.CANCEL".equals(s))
            {
                // cancelled is never cleared in this class, so any later LOAD or EXPAND handled by
                // this instance ends as cancelled.
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    private static Playlist currentPlaylist = null;
    /**
     * These fields are shared between the worker thread and the main thread (onStartCommand,
     * onDestroy), hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
