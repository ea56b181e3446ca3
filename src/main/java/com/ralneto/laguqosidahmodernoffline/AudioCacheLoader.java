/*
 * Handles each intent on the IntentService worker thread, one at a time, so the file is read away
 * from the main thread. The reply carries the requested filename back, so a receiver can match the
 * answer to its request. On ERROR the cache extra is null.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from the app-internal file extra.FILENAME and answers with the broadcast
 * LOADED (the map in extra.AUDIO_CACHE) or ERROR. A file never saved holds an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME");
        // Created before the read so that the not-found branch keeps it and still reports LOADED.
        AudioCacheMap cache = new AudioCacheMap();
        // try-with-resources closes the stream on every path, including when readObject fails.
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            // Only the HashMap type is checked at run time; key and value types are not checked
            // here and follow what AudioCacheSaver wrote.
            cache.items = (HashMap<String, CacheItem>) in.readObject();
        } catch (FileNotFoundException e) {
            // nothing cached yet
        } catch (IOException | ClassNotFoundException e) {
            // An unreadable or corrupt file, or a stored class that no longer matches, becomes
            // null, and null selects the ERROR action below.
            cache = null;
        }
        Intent i = new Intent(cache != null ? "com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.LOADED"
                : "com.ralneto.laguqosidahmodernoffline.AudioCacheLoader.broadcast.ERROR");
        // Every category on a broadcast must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get this one.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FILENAME", filename);
        // AudioCacheMap is Parcelable, so the map travels inside the intent without its listener.
        i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUDIO_CACHE", cache);
        sendBroadcast(i);
    }
}
