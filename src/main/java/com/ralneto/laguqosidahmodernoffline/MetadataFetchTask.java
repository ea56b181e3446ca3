/*
 * Fetches a stream server's status page off the main thread, parses it with StreamMetadata.parse
 * and reports the metadata or an error code to a DownloadCallback. doInBackground keeps the
 * address and the error code in fields, and onPostExecute reads them afterwards to choose between
 * onDownloaded and onError. Every null result from doInBackground has set one of the ERROR_ codes
 * first.
 */
package com.ralneto.laguqosidahmodernoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's status page, {@code /7.html} on the host and
 * port of the stream's address. Executed with that one address; the answer reaches the callback
 * on the main thread.
 */
final class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {
    /** The server answered a page that is no status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the answer could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP_STATUS = -3;

    interface DownloadCallback {
        void onDownloaded(StreamMetadata metadata);

        /**
         * The status could not be had. {@code response} is the stream's address; the screens keep
         * it as their "last bad" address for a bad page or an HTTP error and do not ask that server again.
         */
        void onError(String response, int code);
    }

    private final DownloadCallback callback;
    /**
     * Set at the start of doInBackground and handed back unchanged to onError.
     */
    private String address;
    /**
     * Holds one of the ERROR_ constants once doInBackground has returned null; it stays 0 after a
     * success.
     */
    private int errorCode;

    MetadataFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... addresses) {
        // Only the first address is used.
        this.address = addresses[0];
        try {
            URL stream = new URL(this.address);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // A silent server ends after 15 seconds as ERROR_CONNECTION, since a timeout is an
                // IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // SHOUTcast servers send the status page only to browsers; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any answer other than 200 counts as ERROR_HTTP_STATUS, and the body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                StringBuilder html = new StringBuilder();
                // readLine drops line ends, so a '\n' is put back after each line before the page
                // is parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        html.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                StreamMetadata metadata = StreamMetadata.parse(html.toString());
                // A page the parser cannot use is a bad page, kept apart from connection failures.
                if (metadata == null) {
                    this.errorCode = ERROR_BAD_PAGE;
                }
                return metadata;
            } finally {
                // Runs on every exit, including the early return for an HTTP error.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed address (MalformedURLException is an IOException), an unreachable
            // host, a timeout and a failed read.
            this.errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            this.callback.onDownloaded(metadata);
        } else {
            this.callback.onError(this.address, this.errorCode);
        }
    }
}
