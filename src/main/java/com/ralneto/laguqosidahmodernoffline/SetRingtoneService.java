/*
 * Runs as an IntentService, so requests are handled one after another on its worker thread and the
 * outcome is reported only by broadcast. onHandleIntent reads the track, folder and sound type
 * from extras and rejects live streams. It then has copy write the bytes into the matching public
 * folder, inserts a media store row flagged for that one sound type, and makes the row's content
 * URI the default. Any IOException along the way, from opening the source to a refused insert,
 * becomes the ERROR broadcast with its message.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE): copies it (an
 * asset under AUDIO_FOLDER, or a file) to the shared folder of that kind of sound, adds the copy to
 * the media store and makes it the default with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The item arrives as a Parcelable extra; AUDIO_FOLDER is used only when the item is an
        // asset.
        AudioItem item = intent.getParcelableExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the request sets the ringtone.
        int ringtoneType = intent.getIntExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Checked before copy, so nothing is written to shared storage for a stream, and the
            // failure is sent out as ERROR.
            if (item.trackType.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound: " + item.uri);
            }
            File file = copy(item, folder, ringtoneType);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the copy's file extension; the guess is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true for the ringtone, notification and alarm
            // types; for example, TYPE_ALARM stores IS_ALARM true and the other two false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The row points at the copied file through DATA; insert returns the row's content
            // URI, and that URI is what RingtoneManager stores.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the store refused the row; raising IOException sends it to the same
            // ERROR broadcast as a copy failure.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result = new Intent("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_SET");
        }
        catch (IOException e) {
            result = new Intent("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.ERROR");
            result.putExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Both outcomes carry the category and echo RINGTONE_TYPE, so one receiver filtering on
        // CATEGORY_DEFAULT can tell which sound the result is for.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ralneto.laguqosidahmodernoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        sendBroadcast(result);
    }

    /** Copies the track into the shared Ringtones, Notifications or Alarms folder. */
    private File copy(AudioItem item, String folder, int ringtoneType) throws IOException
    {
        // Any type other than notification or alarm falls back to the Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder when it is missing; if it still cannot be written, the
        // FileOutputStream below throws and the request ends in ERROR.
        dir.mkdirs();
        // The copy is named after the source's last path segment, so setting the same track again
        // overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // An asset opens relative to the folder: folder "audio" and uri "a.mp3" give
        // "audio/a.mp3", and a null or "" folder gives "a.mp3". A downloadable item is read from
        // its URL, and anything else as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        else if (item.isDownloadable()) {
            in = new URL(item.uri).openStream();
        }
        else {
            in = new FileInputStream(item.uri);
        }
        // The nested finally blocks close the output first and always close the input, even when
        // the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and only the bytes actually read are written,
                // so a short last chunk is copied exactly.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }
}
