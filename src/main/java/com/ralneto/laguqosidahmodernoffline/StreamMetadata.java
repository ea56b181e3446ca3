/*
 * Parses a status page into an immutable value. The text of the first body element, or the whole
 * input when there is none, is split into seven comma fields. The first six are parsed as ints and
 * the rest is kept as the song title. Input that does not fit gives null.
 */
package com.ralneto.laguqosidahmodernoffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its server's status page (SHOUTcast v1 {@code /7.html}) gives it:
 * {@code <body>currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body>}.
 * {@link #empty()} is the shared "no metadata" marker, compared by reference.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
    /**
     * The non-greedy group takes the first body only, and DOTALL lets it span line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 0 when the stream is offline. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the page's field order, not the order the fields are declared in.
     */
    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The current song's title, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The values of a status page (its body, or the bare line), or null when it is not one. */
    static StreamMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the title: "3,1,5,32,2,128,A, B" gives
        // currentListeners 3, status 1, uniqueListeners 2, bitrate 128 and title "A, B".
        String[] values = (body.find() ? body.group(1) : html).trim().split(",", 7);
        // For example, "3,1,5" has only three fields and gives null.
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // Each field is trimmed, so " 128 " parses; "128k" or a value past int range throws
            // and gives null.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6].trim());
    }
}
