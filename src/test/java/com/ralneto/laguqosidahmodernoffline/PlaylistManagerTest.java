/*
 * Drives the eleven playlist IntentServices by calling onHandleIntent directly through reflection,
 * on the test thread or on a thread of its own. Each Manager holds the number from which action
 * names, broadcast names and the file name are built, plus accessors for that manager's static
 * playlist slot. A test fills the slot, sends an intent, and then reads the STATUS string from the
 * manager's own SharedPreferences and the broadcasts recorded by the shadow application.
 * StubServer is started before every test, and the stub.feed system property, which some tests set
 * to fail or slow, is cleared after every test.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The eleven playlist managers, driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.ralneto.laguqosidahmodernoffline.";
    /**
     * Unlike actions and broadcasts, extras share one prefix that does not depend on the manager
     * number.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One playlist id is used for all managers and for every playlist the tests build.
     */
    private static final String KEY = "Audio264674/playlist_746507_245788_264674";

    /** A manager: its number, class and static playlist slot. */
    private static final class Manager {
        final String number;
        final Class<? extends IntentService> type;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(String number, Class<? extends IntentService> type, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.number = number;
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
        }

        /**
         * For number 264373, name("action", "LOAD") gives the package prefix followed by
         * Audio264373.PlaylistManager.action.LOAD.
         */
        String name(String kind, String what) {
            return PACKAGE + "Audio" + number + ".PlaylistManager." + kind + "." + what;
        }

        /**
         * For number 264373 this gives Audio264373_playlist.json, stored in the app's private
         * files.
         */
        String file() {
            return "Audio" + number + "_playlist.json";
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager("264373", Audio264373_PlaylistManager.class, Audio264373_PlaylistManager::getCurrentPlaylist, Audio264373_PlaylistManager::setCurrentPlaylist),
        new Manager("264674", Audio264674_PlaylistManager.class, Audio264674_PlaylistManager::getCurrentPlaylist, Audio264674_PlaylistManager::setCurrentPlaylist),
        new Manager("264675", Audio264675_PlaylistManager.class, Audio264675_PlaylistManager::getCurrentPlaylist, Audio264675_PlaylistManager::setCurrentPlaylist),
        new Manager("264676", Audio264676_PlaylistManager.class, Audio264676_PlaylistManager::getCurrentPlaylist, Audio264676_PlaylistManager::setCurrentPlaylist),
        new Manager("264680", Audio264680_PlaylistManager.class, Audio264680_PlaylistManager::getCurrentPlaylist, Audio264680_PlaylistManager::setCurrentPlaylist),
        new Manager("264685", Audio264685_PlaylistManager.class, Audio264685_PlaylistManager::getCurrentPlaylist, Audio264685_PlaylistManager::setCurrentPlaylist),
        new Manager("264686", Audio264686_PlaylistManager.class, Audio264686_PlaylistManager::getPlaylist, Audio264686_PlaylistManager::setPlaylist),
        new Manager("264688", Audio264688_PlaylistManager.class, Audio264688_PlaylistManager::getCurrentPlaylist, Audio264688_PlaylistManager::setCurrentPlaylist),
        new Manager("264689", Audio264689_PlaylistManager.class, Audio264689_PlaylistManager::getCurrentPlaylist, Audio264689_PlaylistManager::setCurrentPlaylist),
        new Manager("264691", Audio264691_PlaylistManager.class, Audio264691_PlaylistManager::getCurrentPlaylist, Audio264691_PlaylistManager::setCurrentPlaylist),
        new Manager("264695", Audio264695_PlaylistManager.class, Audio264695_PlaylistManager::getCurrentPlaylist, Audio264695_PlaylistManager::setCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The expand tests fetch their feed from this server, and later checks expect item URIs on
        // localhost:8089.
        StubServer.start();
    }

    @After
    public void resetFeed() {
        // Clearing the property keeps a fail or slow feed set by one test from reaching the next
        // one.
        System.clearProperty("stub.feed");
    }

    @Test
    public void loadGivesFreshStaleNotFoundOrErrorLoading() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist saved = new Playlist.PlaylistExpander(KEY, "Tones")
                    .expand(new String[] {"tone1.wav"}, new String[] {"Tone"}, new String[] {"A tone"}, new String[] {"asset"}).build();
            // SAVE writes whatever is in the static slot, so the slot must be filled before the
            // intent is handled.
            m.setCurrent.accept(saved);
            IntentService manager = start(m);
            handle(manager, intent(m, "SAVE", m.file()));
            assertEquals(m.number, m.name("broadcast", "PLAYLIST_SAVED"), lastBroadcast().getAction());

            // The slot is emptied so that only a successful LOAD from the file can fill it again.
            m.setCurrent.accept(null);
            handle(manager, intent(m, "LOAD", m.file()));
            assertEquals(m.number, m.name("broadcast", "PLAYLIST_LOADED"), lastBroadcast().getAction());
            assertEquals(m.number, PlaylistStatus.FRESH, status(m));
            // matches compares playlist ids, so the item URI is checked as well to prove that the
            // content came back.
            assertTrue(m.number, m.current.get().matches(saved));
            assertEquals(m.number, "tone1.wav", m.current.get().getItem(0).uri);

            // After 20 ms of sleep the file is older than the 10 ms maximum age, so the LOAD is
            // refused with STALE in both the status and the broadcast extra.
            Thread.sleep(20);
            handle(manager, intent(m, "LOAD", m.file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            assertEquals(m.number, m.name("broadcast", "PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
            assertEquals(m.number, "STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.number, PlaylistStatus.STALE, status(m));

            handle(manager, intent(m, "LOAD", "none.json"));
            assertEquals(m.number, PlaylistStatus.NOT_FOUND, status(m));

            // Mode 0 replaces the saved file with truncated JSON, which makes the next LOAD fail
            // with ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(m.file(), 0)) {
                out.write("{\"savedTime\": ".getBytes(StandardCharsets.UTF_8));
            }
            handle(manager, intent(m, "LOAD", m.file()));
            assertEquals(m.number, PlaylistStatus.ERROR_LOADING, status(m));
        }
    }

    @Test
    public void saveWithoutPlaylistOrFileNameIsAnError() throws Exception {
        for (Manager m : MANAGERS) {
            // Two failure paths for SAVE are checked: no playlist in the slot, then an empty file
            // name. Both must give ERROR_SAVING and an ERROR broadcast.
            m.setCurrent.accept(null);
            handle(start(m), intent(m, "SAVE", m.file()));
            assertEquals(m.number, PlaylistStatus.ERROR_SAVING, status(m));
            assertEquals(m.number, m.name("broadcast", "ERROR"), lastBroadcast().getAction());

            m.setCurrent.accept(new Playlist.PlaylistExpander(KEY, "Tones").build());
            // Clearing the broadcasts makes sure the ERROR checked next comes from the empty-name
            // save and not from the first one.
            shadowOf(app).clearBroadcastIntents();
            handle(start(m), intent(m, "SAVE", ""));
            assertEquals(m.number, PlaylistStatus.ERROR_SAVING, status(m));
            assertEquals(m.number, m.name("broadcast", "ERROR"), lastBroadcast().getAction());
        }
    }

    @Test
    public void expandFetchesTheFeedAndSavesWhenAsked() throws Exception {
        for (Manager m : MANAGERS) {
            // The file is deleted first so that reading it back later proves this expand saved it.
            // The broadcasts are cleared so that indexes 0 and 1 hold only this run's EXPANDED and
            // SAVED broadcasts.
            app.deleteFile(m.file());
            shadowOf(app).clearBroadcastIntents();
            m.setCurrent.accept(new Playlist.PlaylistExpander(KEY, "Tones").build());
            handle(start(m), expandIntent(m));

            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(m.number, m.name("broadcast", "PLAYLIST_EXPANDED"), sent.get(0).getAction());
            assertEquals(m.number, KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(m.number, m.name("broadcast", "PLAYLIST_SAVED"), sent.get(1).getAction());
            assertEquals(m.number, PlaylistStatus.SAVED, status(m));
            Playlist expanded = m.current.get();
            // The track arrays and the stub feed together give five items, with the feed's
            // episodes at index 3 and 4 and the feed's author on the playlist.
            assertEquals(m.number, 5, expanded.size());
            assertEquals(m.number, "Episode 2", expanded.getItem(4).title);
            assertEquals(m.number, "http://localhost:8089/files/episode2.wav", expanded.getUri(4));
            assertEquals(m.number, "Stub Author", expanded.author);

            // The saved file is read back through PlaylistFile on its own, without relying on the
            // static slot.
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(app, m.file());
            assertEquals(m.number, "Episode 1", file.read(app).getItem(3).title);
        }
    }

    @Test
    public void expandOfAFeedThatCannotBeFetchedIsAnError() throws Exception {
        // A failing feed set once applies to every manager in the loop, and each one must report
        // ERROR_EXPANDING.
        System.setProperty("stub.feed", "fail");
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(new Playlist.PlaylistExpander(KEY, "Tones").build());
            handle(start(m), expandIntent(m));
            assertEquals(m.number, PlaylistStatus.ERROR_EXPANDING, status(m));
            assertEquals(m.number, m.name("broadcast", "ERROR"), lastBroadcast().getAction());
        }
    }

    @Test
    public void cancelDuringLoadOrExpandGivesTheCancelledStatus() throws Exception {
        System.setProperty("stub.feed", "slow");
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(new Playlist.PlaylistExpander(KEY, "Tones").build());
            // A file is saved first so that the cancelled LOAD has something it could have read.
            handle(start(m), intent(m, "SAVE", m.file()));
            // The CANCEL reaches onStartCommand while the LOAD waits in the queue.
            IntentService loading = start(m);
            loading.onStartCommand(new Intent(m.name("action", "CANCEL")), 0, 1);
            handle(loading, intent(m, "LOAD", m.file()));
            assertEquals(m.number, PlaylistStatus.CANCELLED_LOADING, status(m));

            IntentService expanding = start(m);
            // The expand runs on its own thread because the slow feed blocks onHandleIntent while
            // this thread sends the CANCEL.
            Thread worker = new Thread(() -> handle(expanding, expandIntent(m)));
            worker.start();
            // The loop polls the status for up to 500 × 10 ms = 5 s until it reads EXPANDING. The
            // extra 300 ms then lets the slow fetch get under way before the CANCEL arrives with
            // startId 2.
            for (int wait = 0; wait < 500 && status(m) != PlaylistStatus.EXPANDING; wait++) {
                Thread.sleep(10);
            }
            Thread.sleep(300);
            expanding.onStartCommand(new Intent(m.name("action", "CANCEL")), 0, 2);
            // The join is bounded at 10 s, so a manager that ignores the CANCEL ends in a failed
            // assertion and not a hang.
            worker.join(10000);
            assertEquals(m.number, PlaylistStatus.CANCELLED_EXPANDING, status(m));
        }
    }

    private static IntentService start(Manager m) {
        // create() runs onCreate, and each call gives a fresh service instance.
        return Robolectric.buildService(m.type).create().get();
    }

    private static Intent intent(Manager m, String action, String filename) {
        return new Intent(m.name("action", action)).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Every manager is expanded from the Audio264674 track arrays. With SAVE_AFTER_EXPANDING set,
     * a SAVED broadcast follows the EXPANDED one.
     */
    private static Intent expandIntent(Manager m) {
        return intent(m, "EXPAND", m.file())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio264674_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio264674_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio264674_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio264674_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs an intent as the IntentService's worker thread does. */
    private static void handle(IntentService manager, Intent intent) {
        try {
            // onHandleIntent is protected, so it is looked up on IntentService and made
            // accessible. invoke still dispatches to the subclass's override. An exception thrown
            // inside arrives wrapped in InvocationTargetException and is rethrown as an
            // AssertionError.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private PlaylistStatus status(Manager m) {
        // The default string UNKNOWN is used when no status has been stored. valueOf throws
        // IllegalArgumentException for any string that is not a PlaylistStatus name.
        return PlaylistStatus.valueOf(app.getSharedPreferences(PACKAGE + "Audio" + m.number + ".PlaylistManager", 0)
                .getString("STATUS", "UNKNOWN"));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This throws IndexOutOfBoundsException when nothing has been broadcast.
        return sent.get(sent.size() - 1);
    }
}
