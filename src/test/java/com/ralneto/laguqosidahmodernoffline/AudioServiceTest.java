/*
 * Drives AudioService and its SoundboardService subtype under Robolectric the way the app's
 * screens do, by sending start-command intents, and checks three things: the broadcasts collected
 * in a shared list, the shadowed MediaPlayer, and the service's foreground notification. setUp
 * gives every media source a 2000 ms duration, builds a four-track playlist, binds the service and
 * registers the receiver. Each test then sends play, pause, stop, next and previous actions
 * through send, which idles the main looper so queued callbacks run before the assertions. Time
 * moves only through playFor, so positions and track ends are exact. play clears the list first,
 * so each broadcast check sees only what followed the latest play.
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, broadcast and extra name the service uses. The tests build the full
     * names by joining strings, so a renamed constant in the service must be matched here.
     */
    private static final String APP = "com.ralneto.laguqosidahmodernoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The wildcard type lets bind swap in SoundboardService. The controller delivers start
     * commands and destroys the service.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled in arrival order by the receiver registered in setUp and emptied by play. Expected
     * lists of states therefore count only the broadcasts since the last play.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The host's part: every source is a 2 s track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
        // Four parallel arrays in which index i of each describes track i. Track 0 is an asset,
        // tracks 1 and 2 are files, and track 3 is a stream; the titles "One" to "Live" are what
        // the broadcasts and error messages show.
        playlist = new Playlist.PlaylistExpander("Audio264674/playlist_746507_245788_264674", "Qosidah")
                .expand(new String[] {"tone1.wav", "/music/two.wav", "/music/three.wav", "http://localhost:8089/stream"},
                        new String[] {"One", "Two", "Three", "Live"}, new String[] {"", "", "", ""},
                        new String[] {"asset", "file", "file", "stream"})
                .build();
        // Must come after the playlist is built, because bind hands this same Playlist object to
        // the service.
        bind(AudioService.class);
        // Listen as the screens do
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        // An intent matches only if all its categories are in the filter, so adding DEFAULT also
        // accepts broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void bind(Class<? extends AudioService> type) {
        Intent start = new Intent(APP + "audio.action.START", null, app, type);
        controller = Robolectric.buildService(type, start).create();
        // The service instance is read through the binder's serviceRef, so onBind is exercised as
        // well. The service and player fields used later refer to this instance.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.setAutoPlay(false);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves the extra out; pause, stop, next and prev are all sent this way.
        if (trackIndex >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1 are used for every command.
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs posted work, such as prepare completion and broadcast delivery, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        received.clear();
        send(service.getPlayAction(), trackIndex);
    }

    private List<String> broadcasts(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((APP + "broadcast." + name).equals(intent.getAction())) {
                // String.valueOf turns a missing bundle or extra into "null" instead of throwing,
                // and ints into text such as "0". That is why every expectation is written as a
                // string.
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(APP + "extra." + extra) : null));
            }
        }
        return values;
    }

    private boolean plays(String path) {
        // Compares the shadow player's loaded data source with the path, which shows the track the
        // service actually opened.
        return shadowOf(service.player.mediaPlayer).getDataSource().equals(DataSource.toDataSource(path));
    }

    private void playFor(int millis) {
        // Advancing the looper clock also advances the shadow player's position and fires its
        // scheduled completions and errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playOfAnIndexPlaysThatTrackOfThePlaylist() {
        play(0);
        assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        // PLAYER_TYPE is 0 on both the Preparing and the Playing broadcast.
        assertEquals(List.of("0", "0"), broadcasts("STATE_CHANGED", "PLAYER_TYPE"));
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        assertEquals("One", service.getNowPlayingText());

        play(1);
        assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        // The service and the test share one Playlist, so playing index 1 also moves the
        // playlist's index and its playbackState.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(List.of("Two"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts("TRACK_CHANGED", "STATE").size());
        assertTrue(plays("/music/two.wav"));
        // The last broadcast after a play carries the current AudioItem as a parcelable extra.
        Intent playing = received.get(received.size() - 1);
        assertEquals("/music/two.wav", ((AudioItem) playing.getParcelableExtra(APP + "extra.CURRENT_ITEM")).uri);
        assertEquals("Two", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void pauseThenPlayResumesAndStopClears() {
        play(1);
        playFor(500);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertFalse(shadowOf(service.player.mediaPlayer).isReallyPlaying());

        // Resuming the same paused track sends only Playing, with no Preparing. The position stays
        // at 500 because no time passed after the resume.
        play(1);
        assertEquals(List.of("Playing"), broadcasts("STATE_CHANGED", "STATE"));
        assertEquals(500, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertNull(service.getCurrentItem());
        assertFalse(service.hasTrack());
        // Once the service is stopped, the position is -1, the same value getDuration returns
        // before any play.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindFollowRepeatAndShuffle() {
        // With repeat OFF, next from the last index (3) does nothing, and prev moves to 2.
        // Replaying 2 and then going back loads track 1's file.
        play(3);
        send(service.getNextAction(), -1);
        assertEquals("repeat OFF: no next after the last", 3, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        play(2);
        send(service.getPrevAction(), -1);
        assertTrue(plays("/music/two.wav"));

        // ALL_TRACKS wraps both ways: next from 3 gives 0, and prev from 0 gives 3.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        send(service.getNextAction(), -1);
        assertEquals("repeat ALL wraps", 0, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());

        // With shuffle on, the test expects next to follow playOrder rather than index order,
        // landing on its second entry.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playlist.playOrder();
        send(service.getNextAction(), -1);
        assertEquals(order.get(1), Integer.valueOf(playlist.getCurrentIndex()));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getCurrentItem().title, service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        play(0);
        // 2000 ms reaches the end of track 0. Under repeat OFF the service still advances to track
        // 1 and keeps playing, because OFF stops only after the last track.
        playFor(2000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(plays("/music/two.wav"));

        // ONE_TRACK replays track 1 when it ends instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(2000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The last track ending under OFF stops playback, and the index stays at 3.
        play(3);
        playFor(2000);
        assertTrue("repeat OFF stops after the last", service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void seekPositionDurationAndUnplayableSources() {
        assertEquals(-1, service.getDuration());
        play(0);
        assertEquals(2000, service.getDuration());
        received.clear();
        // A seek to 1500 followed by 200 ms of play gives 1500 + 200 = 1700, and exactly one
        // POSITION_CHANGED carries 1500.
        service.seekTo(1500);
        playFor(200);
        assertEquals(1700, service.getPosition());
        assertEquals(List.of("1500"), broadcasts("POSITION_CHANGED", "SEEK_POSITION"));

        // A file the player cannot open, and a stream that fails once it plays
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/three.wav"), new IOException("unsupported"));
        // From now on, every source errors 100 ms into playback. Track 2 fails when its data
        // source throws, before preparing, so only Stopped is sent. Track 3 prepares and plays,
        // then fails after playFor(100), giving Preparing, Playing, Stopped.
        MediaInfo failing = new MediaInfo(2000, 0);
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        play(2);
        assertEquals(List.of("Stopped"), broadcasts("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Unable to play Three"), broadcasts("ERROR", "ERROR_MESSAGE"));
        play(3);
        playFor(100);
        assertEquals(List.of("Preparing", "Playing", "Stopped"), broadcasts("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Unable to play Live"), broadcasts("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void soundboardPlayOfAPlayingSoundRestartsItFromZero() {
        // Destroys the AudioService from setUp so the test works with a single service instance.
        controller.destroy();
        bind(SoundboardService.class);
        play(0);
        playFor(800);
        assertEquals(800, service.getPosition());
        // Playing a sound that is already playing sets it back to 0 and sends no state broadcast.
        // The notification appends " (playing)" to the title.
        play(0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertTrue(broadcasts("STATE_CHANGED", "STATE").isEmpty());
        assertEquals("One (playing)", shadowOf((Service) service).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void aPauseWhilePreparingHoldsAndATrackPlayedByAddressResumes() {
        controller.destroy();
        bind(SoundboardService.class);
        // With no playlist, the only sound comes from the URL intent's data.
        service.setPlaylist(null);
        // An 800 ms preparation delay keeps the service in Preparing until the looper clock passes
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 800));
        Intent url = new Intent(APP + "soundboard.action.URL", Uri.parse("http://localhost:8089/files/slow-start.wav"), app, service.getClass());
        // Sent without send, so the looper is not idled and the service is still Preparing at the
        // next assertion.
        controller.withIntent(url).startCommand(0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        send(service.getPauseAction(), -1);
        // 1000 ms covers the 800 ms of preparation, yet the player is not started because of the
        // earlier pause.
        playFor(1000);
        assertEquals("the pause holds once preparing ends", AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertFalse(shadowOf(service.player.mediaPlayer).isReallyPlaying());

        send(APP + "soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // With no playlist item, the notification uses the URL text in place of a title.
        assertEquals(url.getDataString() + " (playing)", shadowOf((Service) service).getLastForegroundNotification().extras.getString("android.text"));
        send(APP + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
    }
}
