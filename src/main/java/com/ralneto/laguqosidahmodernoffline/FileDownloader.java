/*
 * Fetches one remote file per queued intent on the IntentService worker thread, copying it to the
 * target path in 8 KB chunks. Cancelling spans two threads: onStartCommand marks the address in a
 * synchronized set as soon as CANCEL arrives, the copy loop checks that set before each read, and
 * the CANCEL intent, handled later in queue order, clears the mark. Each outcome is a broadcast
 * named FileDownloader.broadcast.<state> that carries FROM_URI, so listeners match results to
 * requests by address.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads extra.FROM_URI (HTTP GET) into the file extra.TO_PATH, one request at a time, and
 * reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with extra.ERROR_MESSAGE). An answer
 * whose type is listed in extra.UNACCEPTABLE_MIME_TYPES (a web page instead of the file) is an
 * error. The action CANCEL with the same FROM_URI stops that download; a partial file is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.ralneto.laguqosidahmodernoffline.FileDownloader.action.CANCEL";

    /** Addresses whose CANCEL came; written on the main thread, read by the download. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is marked at once, so it reaches the download running on the worker thread.
        // The intent is still queued; when its turn comes, every earlier download of the address
        // has ended, and the mark is cleared.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Downloads of this address queued after the CANCEL run once the mark is gone, so only
            // those queued before it are cancelled.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH");
        // The File is created before the request, so every failure path can delete it.
        File file = new File(toPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // ACCEPT_HEADER is sent as given. HttpURLConnection follows same-protocol redirects by
            // default, so the checks below apply to the final answer.
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.ACCEPT_HEADER"));
            try {
                // Any status other than 200, such as 404 or a 206 partial answer, becomes an
                // IOException whose message is the code and reason, and ends in the ERROR
                // broadcast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Only the media type before any parameters is compared, so "text/html;
                // charset=utf-8" is checked as "text/html". An answer with no Content-Type passes.
                if (type != null && intent.getStringArrayListExtra(
                        "com.ralneto.laguqosidahmodernoffline.extra.UNACCEPTABLE_MIME_TYPES")
                        .contains(type.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.unacceptable_download_type, type));
                }
                // DOWNLOADING is sent only after both checks pass. It carries TO_PATH, so
                // listeners learn where the file is being written.
                Intent downloading = broadcast("DOWNLOADING", fromUri);
                downloading.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", toPath);
                sendBroadcast(downloading);

                // FileOutputStream creates or truncates the file. Both streams are closed here
                // even when the loop ends on a cancel or a failed read.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The mark is checked before each read, so after a cancel at most one more
                    // chunk of up to 8192 bytes is written.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                // Runs after the streams are closed, on success and failure alike.
                connection.disconnect();
            }
            // A cancel that arrives after the last read still counts: the finished file is deleted
            // and CANCELLED is sent instead of DOWNLOADED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                Intent downloaded = broadcast("DOWNLOADED", fromUri);
                downloaded.putExtra("com.ralneto.laguqosidahmodernoffline.extra.TO_PATH", toPath);
                // AUTOPLAY is copied from the request unchanged, and is false when the request had
                // none.
                downloaded.putExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.ralneto.laguqosidahmodernoffline.extra.AUTOPLAY", false));
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // The file at TO_PATH is deleted on any failure, including one that happens before
            // writing began.
            file.delete();
            Intent error = broadcast("ERROR", fromUri);
            error.putExtra("com.ralneto.laguqosidahmodernoffline.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        }
    }

    /**
     * Builds an intent for FileDownloader.broadcast.<name> without sending it, so callers can add
     * extras first.
     */
    private static Intent broadcast(String name, String fromUri) {
        Intent i = new Intent("com.ralneto.laguqosidahmodernoffline.FileDownloader.broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralneto.laguqosidahmodernoffline.extra.FROM_URI", fromUri);
        return i;
    }
}
