/*
 * Builds small playlists of asset tones with PlaylistExpander and checks how advance and previous
 * move the current index under each repeat mode. It also checks that shuffle visits every other
 * track once, that matches and isEqualTo differ, and that an AudioItem survives a Parcel round
 * trip. tones gives each test a fresh playlist, so no state is shared between tests.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules the screens and the AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each file name is also used as the title and the description, and every track has the asset
     * type.
     */
    private static Playlist tones(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio264674/list", "Tones").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tones(3);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // At the last index of three, a MANUAL advance with the starting repeat mode fails and
        // leaves the index at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 when a track completes. A MANUAL advance still moves on and
        // wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, previous at index 0 fails and leaves the index unchanged.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));
        assertTrue(playlist.isValidIndex(2));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(-1));
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceAfterTheCurrent() {
        Playlist playlist = tones(8);
        // Eight tracks with track 5 current are shuffled. Advancing must then yield each of the
        // other seven exactly once and stop, and a repeated index makes set.add return false.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(7, played.size());
        assertFalse(played.contains(5));
    }

    @Test
    public void samePlaylistIsByIdAndSameObjectIsByReference() {
        Playlist first = tones(2);
        Playlist second = tones(2);
        // Two separate builds with the same id match each other, but isEqualTo holds only for the
        // same object.
        assertTrue(first.matches(second));
        assertFalse(first.isEqualTo(second));
        assertTrue(first.isEqualTo(first));
        assertFalse(first.matches(null));
        // indexOf finds an item taken from the other playlist, so items are compared by content
        // and not by reference.
        assertEquals(1, second.indexOf(first.getItem(1)));
        assertEquals(-1, second.indexOfUri("none.wav"));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new Playlist.PlaylistExpander("Audio264674/list", "Live")
                .expand(new String[] {"http://localhost:8089/stream"}, new String[] {"Live"}, new String[] {"On air"}, new String[] {"stream"})
                .build().getItem(0);
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position must be reset to 0 before the item can be read back from the parcel.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertEquals("Band", copy.artist);
        // A stream-type URL is a live stream and counts as downloadable, but not as an asset.
        assertTrue(copy.trackType.isLiveStream());
        assertTrue(copy.isDownloadable());
        assertFalse(copy.isAsset());
    }
}
