/*
 * Drives AudioCacheService by sending its action intents straight to onStartCommand and running
 * each service it starts, one per runNextStarted call. Every broadcast the cache sends is recorded
 * in got, and await polls that list while idling the main looper, so checks read what the service
 * announced. Tests call send, then runNextStarted, then await, in that order. A test that reuses
 * got across phases clears it first, so an older broadcast cannot satisfy a later await.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** AudioCacheService started by its intents; the test is the host that runs the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The common prefix of the cache's action, broadcast and extra names; for example, P +
     * "AudioCache.action.DOWNLOAD" is one action.
     */
    static final String P = "com.ralneto.laguqosidahmodernoffline.";
    static final String SERVER = "http://localhost:" + StubServer.PORT;
    /**
     * A file served by StubServer; the download test expects 16044 bytes from it.
     */
    static final String SONG = SERVER + "/files/song.wav";

    Application app;
    AudioCacheService cache;
    /**
     * Every broadcast received, in order; the helpers never clear it, so await can match a
     * broadcast sent long before.
     */
    final List<Intent> got = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Reports external storage as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : "SAVED ERROR DOWNLOADING DOWNLOADED ALREADY_IN_CACHE LOADED DELETED STATUS_CHANGE".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent passes only if the filter holds every category it carries, so broadcasts with
        // CATEGORY_DEFAULT or with no category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // create() runs onCreate; the cache is then reached through its binder's weak reference,
        // as clients reach it, and the cache field holds it strongly from then on.
        Service service = Robolectric.buildService(AudioCacheService.class).create().get();
        // bound as the screens bind it
        cache = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
    }

    /**
     * Delivers an action straight to onStartCommand with start id 1; the extra's full name is P +
     * "extra." + extra.
     */
    void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        cache.onStartCommand(intent.putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** The system's part: the next service the cache started, run with its intent through a parcel. */
    @SuppressWarnings("unchecked")
    ServiceController<?> runNextStarted() throws Exception {
        // A parcel round trip makes the started service see only what survives marshalling, as it
        // would across processes; the extras class loader lets app Parcelables unmarshal.
        Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(getClass().getClassLoader());
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // The controller is returned so that a later intent can reach the same running service, as
        // the cancel test does.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main thread until the cache sent this broadcast (a STATUS_CHANGE named with its status). */
    Intent await(String name) throws InterruptedException {
        // About ten seconds: 1000 rounds of idling the main looper and sleeping 10 ms, which gives
        // background threads time to post their results.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : got) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // The name is the action's suffix, plus a space and the STATUS extra when that
                // extra is present. A STATUS_CHANGE with status CANCELLED matches "STATUS_CHANGE
                // CANCELLED", and a DOWNLOADED broadcast without STATUS matches "DOWNLOADED".
                if (name.equals(intent.getAction().replace(P + "AudioCache.broadcast.", "") + (status != null ? " " + status : ""))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + name);
    }

    /**
     * Statuses of STATUS_CHANGE broadcasts in the order received, so the whole sequence of states
     * can be checked at once.
     */
    List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                list.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    /**
     * Sends DOWNLOAD, runs the downloader it starts, and returns the path from the DOWNLOADED
     * broadcast.
     */
    File download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        runNextStarted();
        return new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolderOnce() throws Exception {
        File file = download(SONG);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(cache.getCacheDirPath(), file.getParent());
        assertEquals(16044, file.length());
        assertTrue(cache.isDownloaded(SONG));
        // got still holds the earlier DOWNLOADING broadcast, whose TO_PATH must already be the
        // final path.
        assertEquals(file.getPath(), await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));

        // A second DOWNLOAD of a ready file is answered at once with ALREADY_IN_CACHE and starts
        // no service, which the null check below confirms.
        send("DOWNLOAD", "FROM_URI", SONG);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(SONG));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPageOrAFailingAddressIsAnError() throws Exception {
        // Each case pairs an address with the text expected in the ERROR broadcast's FILE extra:
        // an HTML page and a 404.
        String[][] cases = {{SERVER + "/page.html", "The server sent text/html instead of an audio file"},
            {SERVER + "/files/gone.mp3", "404 Not Found"}};
        for (String[] c : cases) {
            // Cleared for each case, so statuses() and await see only this address's broadcasts.
            got.clear();
            send("DOWNLOAD", "FROM_URI", c[0]);
            runNextStarted();
            assertEquals(c[1], await("ERROR").getStringExtra(P + "extra.FILE"));
            assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses());
            assertFalse(cache.isDownloaded(c[0]));
            // No partial file may remain at the path the address maps to.
            assertFalse(new File(cache.getFilePath(c[0])).exists());
        }
    }

    @Test
    public void cancelDuringTheDownload() throws Exception {
        // The query makes a different address, so this is a separate cache entry from SONG.
        String slow = SONG + "?slow";
        send("DOWNLOAD", "FROM_URI", slow);
        ServiceController<?> downloader = runNextStarted();
        await("DOWNLOADING");
        // cancelDownload starts a service with the cancel request; that request goes to the
        // downloader already running, as start id 2, instead of to a newly built service.
        cache.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The final status is CANCELLED, and neither the partial file nor a downloaded mark may
        // remain.
        await("STATUS_CHANGE CANCELLED");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(cache.isDownloaded(slow));
    }

    @Test
    public void deleteRemovesTheFileAndASecondDeleteFindsNothing() throws Exception {
        File file = download(SONG);
        // AsyncTasks are queued instead of run, so both DELETE requests are accepted before either
        // deletion starts.
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        send("DELETE", "FROM_URI", SONG);
        send("DELETE", "FROM_URI", SONG);
        // Runs the queued deletions in order: the first removes the file, and the second finds
        // nothing left.
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG));
        // After deletion the entry is back to READY, as it was before any download.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(SONG));
        // The second delete reports ERROR, with the path in its message and the address in FILE.
        Intent error = await("ERROR");
        assertEquals("Unable to delete " + file.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(SONG, error.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBack() throws Exception {
        String name = "com.ralneto.laguqosidahmodernoffline_cache.dat";
        // An empty FILENAME makes the cache use its default file name, which the LOADED reply
        // reports; a first load finds no SONG entry.
        send("LOAD_CACHE", "FILENAME", "");
        runNextStarted();
        assertEquals(name, await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.contains(SONG));

        File file = download(SONG);
        // The save must keep this progress of 1500.
        cache.setProgress(SONG, 1500);
        got.clear();
        send("SAVE_CACHE", "FILENAME", "");
        runNextStarted();
        assertEquals(name, await("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Changes the item in memory after the save, so the load must replace it with the saved
        // state: DOWNLOADED at 1500.
        cache.setProgressAndStatus(SONG, 0, CacheItem.CacheState.PLAYING);
        got.clear();
        // Loads by the name the save reported.
        send("LOAD_CACHE", "FILENAME", name);
        runNextStarted();
        await("LOADED");
        CacheItem item = cache.getItem(SONG);
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1500, item.progress);
        assertEquals(file.getPath(), item.filePath);
        // the loaded map reports its status changes too
        cache.setStatus(SONG, CacheItem.CacheState.STOPPED);
        await("STATUS_CHANGE STOPPED");
    }
}
