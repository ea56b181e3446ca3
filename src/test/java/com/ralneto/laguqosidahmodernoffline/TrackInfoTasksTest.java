/*
 * Checks under Robolectric that the stream-status, asset-tag and file-tag tasks each hand exactly
 * one result to their callback on the main thread. Every test goes through run, which blocks on
 * the task's future, drains the main looper so the posted callback fires, and then pops the single
 * recorded result from the shared results list. Stream tests use fetchStatus, which starts the
 * local StubServer and sets the stub.status system property the server reads on each request. Tag
 * tests register fake metadata with ShadowMediaMetadataRetriever under the data source the task
 * opens.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * PORT comes from the stub.port system property (default 8089) in the same JVM, so this
     * address and the server's bound port always agree.
     */
    private static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";

    /** What the callbacks got, each checked to come on the main thread. */
    private final List<Object> results = new ArrayList<>();

    /**
     * Records either a StreamMetadata or the string "address code", so a test can check an error
     * with one assertEquals.
     */
    private final MetadataFetchTask.DownloadCallback downloadCallback = new MetadataFetchTask.DownloadCallback() {
        @Override
        public void onDownloaded(StreamMetadata metadata) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(metadata);
        }

        @Override
        public void onError(String response, int code) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(response + " " + code);
        }
    };

    private final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(trackInfo);
        }
    };

    /** Runs the task as the screens do and returns what its callback got. */
    @SafeVarargs
    private final <P> Object run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // Waiting on the future covers only the background work; the result is handed to the main
        // looper, which the next line drains so the callback actually runs.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback per run; removing it leaves the list empty for a second run in the
        // same test.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    /**
     * A null stubStatus leaves the server's normal status page in place.
     */
    private Object fetchStatus(String stubStatus, String address) throws Exception {
        // Repeated calls find the port already bound and keep the first server running.
        StubServer.start();
        if (stubStatus != null) {
            System.setProperty("stub.status", stubStatus);
        }
        try {
            return run(new MetadataFetchTask(downloadCallback), address);
        } finally {
            // Cleared in finally so a fail or bad setting never reaches later requests or tests,
            // even when the run throws.
            System.clearProperty("stub.status");
        }
    }

    @Test
    public void aLiveStreamsStatusPageGivesItsListenersBitrateAndSong() throws Exception {
        // The expected values follow the stub page body 3,1,5,100,2,128,Qosidah Live - Stub Tone
        // field by field: current listeners, status, peak, max, unique, bitrate, then the song
        // title.
        StreamMetadata metadata = (StreamMetadata) fetchStatus(null, STREAM);
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(5, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Qosidah Live - Stub Tone", metadata.getSongTitle());
    }

    @Test
    public void aFailingStatusPageGoesToTheErrorCallbackWithTheStreamAndItsCode() throws Exception {
        // A 500 answer gives code -3 and a 200 page without the comma fields gives -1; in both
        // cases the response passed to the callback is the address that was asked for.
        assertEquals(STREAM + " -3", fetchStatus("fail", STREAM));
        assertEquals(STREAM + " -1", fetchStatus("bad", STREAM));
        // Nothing listens on port 1: a connection failure, which the screens do not remember.
        assertEquals("http://localhost:1/stream -2", fetchStatus(null, "http://localhost:1/stream"));
    }

    @Test
    public void anAssetsTagsAreReadFromItsDescriptor() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        // 440 Hz for 100 ms at 8 kHz is 800 samples, so the file is 44 + 1600 = 1644 bytes.
        Files.write(file.toPath(), StubServer.tone(440, 100));
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 0, file.length());
        // The shadow finds registered tags only when this DataSource is built from the same
        // descriptor, offset and length that the task passes to setDataSource.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");

        TrackInfo info = (TrackInfo) run(new AssetMetadataTask(trackInfoCallback), asset);
        assertEquals("Tone", info.title);
        assertEquals("Stub Artist", info.artist);
        assertEquals("Stub Album", info.album);
        // No year was registered, so a missing tag comes back as an empty string rather than null.
        assertEquals("", info.year);
        file.delete();
    }

    @Test
    public void aFilesTagsAreReadFromItsAddressAndUnreadableTagsGiveNull() throws Exception {
        String episode = "http://localhost:" + StubServer.PORT + "/files/episode1.wav";
        // Only artist and year are registered, so the title checked below shows the empty-string
        // default.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Author");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        TrackInfo info = (TrackInfo) run(new FileInfoTask(trackInfoCallback), episode);
        assertEquals("Stub Author", info.artist);
        assertEquals("2020", info.year);
        assertEquals("", info.title);

        String broken = "/sdcard/broken.mp3";
        // Registering an exception makes setDataSource throw for this path; the task then reports
        // a null TrackInfo, and the callback still runs exactly once.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertNull(run(new FileInfoTask(trackInfoCallback), broken));
    }
}
