/*
 * Saves an audio cache map to a private app file on the IntentService worker thread, then
 * broadcasts SAVED or ERROR with the same FILENAME, so a listener can tell which save ended. The
 * map arrives as a Parcelable extra, but only its items field is written, by Java serialization,
 * so whatever reads the file gets that object back rather than an AudioCacheMap.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map given in extra.AUDIO_CACHE to the app-internal file extra.FILENAME and
 * answers with the broadcast SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.ralneto.laguqosidahmodernoffline.extra.AUDIO_CACHE");
        boolean saved = true;
        // MODE_PRIVATE replaces any earlier file of that name. The stream is closed before the
        // broadcast is sent, so a listener told SAVED finds the whole file.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            saved = false;
        }
        Intent i = new Intent(saved ? "com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.SAVED"
                : "com.ralneto.laguqosidahmodernoffline.AudioCacheSaver.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", filename);
        sendBroadcast(i);
    }
}
