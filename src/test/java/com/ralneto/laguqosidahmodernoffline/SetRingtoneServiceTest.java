/*
 * Registers a fake media store provider and builds a playlist with one asset track and one live
 * stream. It then asks SetRingtoneService to set the asset as the ringtone, the notification sound
 * and the alarm in turn. Each run must broadcast RINGTONE_SET, make the inserted URI the default
 * for that type, copy the asset into that type's folder, and set only the matching flag. The
 * stream must be refused with an ERROR broadcast and no insert.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String KEY = "com.ralneto.laguqosidahmodernoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: the system media store, which takes the inserted sounds. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * These fields hold the values and the URI of the last insert, and the test reads them
         * after each call.
         */
        ContentValues values;
        Uri uri;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            // A fixed row id gives a known URI, which the test compares with the system default
            // sound.
            this.uri = ContentUris.withAppendedId(uri, 7);
            return this.uri;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * The intent carries the item, the playlist folder and the sound type, and onHandleIntent runs
     * it synchronously. The result is the last broadcast sent.
     */
    private Intent setAsSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(KEY + "AUDIO_ITEM", item).putExtra(KEY + "AUDIO_FOLDER", folder).putExtra(KEY + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsEachKindOfSoundForAnAssetTrackAndRefusesALiveStream() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        // The provider is registered under the user-0 form of the media authority, so the
        // service's inserts reach this instance.
        ShadowContentResolver.registerProviderInternal("0@media", store);
        Playlist playlist = new Playlist.PlaylistExpander("Audio264674/playlist_746507_245788_264674", "Qosidah")
                .expand(new String[] {"tone1.wav", "http://localhost:8089/stream"}, new String[] {"One", "Live"},
                        new String[] {"", ""}, new String[] {"asset", "stream"})
                .build();
        byte[] tone;
        // The asset's bytes are kept so that each copied file can be compared with them byte for
        // byte.
        try (InputStream in = app.getAssets().open(playlist.folder + "/tone1.wav")) {
            tone = in.readAllBytes();
        }

        // The three arrays line up by index: type i must land in folder i and set flag i.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"/Ringtones/", "/Notifications/", "/Alarms/"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(KEY + "RINGTONE_SET", setAsSound(playlist.getItem(0), playlist.folder, types[i]).getAction());
            assertEquals(store.uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            String path = store.values.getAsString(MediaStore.MediaColumns.DATA);
            assertTrue(path, path.endsWith(folders[i] + "tone1.wav"));
            assertArrayEquals(tone, Files.readAllBytes(Paths.get(path)));
            assertEquals("One", store.values.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < flags.length; f++) {
                // Exactly one flag is true, the one at the same index as the sound type.
                assertEquals(flags[f], f == i, store.values.getAsBoolean(flags[f]));
            }
        }

        // Clearing the recorded URI lets assertNull prove that the stream caused no insert.
        store.uri = null;
        Intent refused = setAsSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_ALARM);
        assertEquals(KEY + "ERROR", refused.getAction());
        assertNull(store.uri);
    }
}
