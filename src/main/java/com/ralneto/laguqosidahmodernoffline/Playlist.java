/*
 * Holds an ordered list of AudioItem tracks with a current index, shuffle and repeat modes, and
 * header fields, and moves through them in play order. A playlist is made in one of two ways:
 * PlaylistExpander reads a screen's parallel resource arrays, fetching and parsing an RSS feed for
 * podcast entries, and build copies the result into a new Playlist; PlaylistFile saves a playlist
 * as JSON in private storage and loads it back. advance and previous both walk the list from
 * playOrder, either the list order or a cached shuffled order. The expander and the file object
 * keep volatile state, so another thread can poll or cancel them while they work.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and a play order (the list order, or a shuffled order in
 * SHUFFLE mode). One instance is shared by a screen, the AudioService and its playlist manager.
 */
public class Playlist {

    /**
     * SHUFFLE makes playOrder use the cached random order; SEQUENTIAL uses list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end; ONE_TRACK keeps a completed track current, but manual moves and
     * previous still wrap in it as in ALL_TRACKS.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track has ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The playlist's identity key (the same for every build of one screen's playlist). */
    public String id;
    public String title;
    /** Asset folder of the ASSET tracks: an asset opens as folder + "/" + uri. */
    public String folder;
    /** Class name of the screen that built the playlist. */
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The AudioService's state while it plays this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Header fields: a podcast feed's channel fields, kept through expand, save and load. */
    public String description;
    public String author;
    public String category;
    public String image;
    public String link;
    public String language;

    /**
     * Tracks are added only by PlaylistExpander.build and PlaylistFile.fromJson; no public method
     * changes the list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Permutation of list indexes for SHUFFLE mode; null until first needed, and rebuilt by
     * playOrder whenever its size differs from the list's.
     */
    private List<Integer> shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex stores any value as given, and getItem turns an
     * out-of-range value into null.
     */
    private int currentIndex = -1;

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /** The item at a list index, null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** List index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded, so with no current track asking about -1 does not match.
        return index != -1 && index == this.currentIndex;
    }

    /** List index of the same track (same address), -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null uri matches nothing and the result is -1.
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A COMPLETED track stays current in ONE_TRACK mode; a
     * MANUAL next always moves. Past the last track it wraps unless the repeat mode is OFF, in which
     * case nothing moves and false is returned. With no current track it moves to the first.
     */
    public boolean advance(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        // Only a COMPLETED track in ONE_TRACK mode with a valid current index stays; with no
        // current track the code below picks the first in play order.
        if (reason != AdvanceReason.MANUAL && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // Boxed, so indexOf looks up the value; no current track gives -1 and position 0, the
        // first in play order. With order [2,0,1] and current 0, position is 2 and index 1 becomes
        // current; with current 1, position 3 is past the end, so it wraps to index 2, or stops in
        // OFF mode.
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size()) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first it wraps to the last unless the
     * repeat mode is OFF (then nothing moves and false is returned). With no current track it moves
     * to the first.
     */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(this.currentIndex);
        // No current track goes to the first in play order, not the last.
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (this.repeatMode != RepeatMode.OFF) {
            // With order [2,0,1] and current 2 at position 0, this wraps to index 1.
            position = order.size() - 1;
        } else {
            return false;
        }
        this.currentIndex = order.get(position);
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track comes first, so the next
     * tracks are the others before any repeats.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        // Each call draws a new order from Collections.shuffle's default random source.
        Collections.shuffle(order);
        if (isValidIndex(this.currentIndex)) {
            // Integer.valueOf makes remove drop the value currentIndex, not the element at that
            // position: with order [3,1,0,2] and current 0, the 0 moves to the front, giving
            // [0,3,1,2].
            order.remove(Integer.valueOf(this.currentIndex));
            order.add(0, this.currentIndex);
        }
        this.shuffleOrder = order;
    }

    /** List indexes in the order they play. */
    List<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffled on first use in SHUFFLE mode, and again when the track count no longer
            // matches the cached order.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != this.items.size()) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        // SEQUENTIAL builds a new list [0, 1, ..., n-1] on every call.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Same playlist: the other one has the same id (it may be another build of it). */
    public boolean matches(Playlist other) {
        // Two null ids also count as the same playlist.
        return other != null && (this.id == null ? other.id == null : this.id.equals(other.id));
    }

    /** Same object. */
    public boolean isEqualTo(Object other) {
        // Identity only, unlike matches, which compares ids.
        return this == other;
    }

    /**
     * True when the track-types array holds a podcast feed entry: such a playlist is built by the
     * playlist manager (EXPAND), which fetches the feed, instead of directly from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays are checked, so a podcast type beyond the end of
        // files is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen (files, titles, descriptions,
     * types). A "podcast" entry is expanded: its feed is fetched and each item with an enclosure
     * becomes a track. Expansion runs on the caller's thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        /**
         * Becomes both the id and the folder of the built playlist.
         */
        public String key;
        public String title;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String image;
        public String link;
        public String language;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started, running, cancelled and failed are volatile, so a thread that polls the state or
         * calls cancel sees the expanding thread's writes.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The open feed connection, or null; cancel disconnects it from another thread to end a
         * blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * The arrays are parallel: entry i of each describes one track, and expand indexes all
         * four by i, so titles, descriptions and types must be at least as long as files.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started never goes back to false, so isPending is false once expand has been called,
            // while running drops to false when the run ends.
            this.started = true;
            this.running = true;
            try {
                // A cancel stops before the next entry; tracks read so far stay in items, but
                // build returns null for a cancelled run.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A podcast entry adds no track of its own: its files entry is the feed
                        // address, its title and description are not used, and the feed's items
                        // become FILE tracks.
                        addFeed(files[i]);
                    } else {
                        this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A cancel disconnects the feed's connection, which ends the read with an error.
                if (!this.cancelled) {
                    e.printStackTrace();
                    // One failed feed fails the whole expansion, and build returns null even
                    // though earlier tracks were read.
                    this.failed = true;
                }
            } finally {
                // Cleared on every exit: success, failure or cancel.
                this.running = false;
            }
            return this;
        }

        /** Reads an RSS feed: the channel's fields into the header, each enclosure as a track. */
        private void addFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(address).openConnection();
            // Published before the request so cancel can reach it, and cleared again in the
            // finally.
            this.connection = urlConnection;
            try {
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer fails the whole expansion, unless it was cancelled.
                    throw new IOException("HTTP " + urlConnection.getResponseCode() + " for " + address);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(urlConnection.getInputStream(), null);
                boolean inItem = false;
                boolean inImage = false;
                String itemTitle = null;
                String itemDescription = null;
                String itemUri = null;
                // Walks parser events until the document ends or a cancel is seen; inItem and
                // inImage tell whether a title, description or url belongs to a track, to the
                // channel image or to the channel header.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                    String name = parser.getName();
                    // End tags are handled before the START_TAG filter below; an item with no
                    // enclosure url is dropped, and its title and description may stay null.
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (itemUri != null) {
                            this.items.add(new AudioItem(itemUri, itemTitle, itemDescription, AudioItem.TrackType.FILE));
                        }
                    } else if (event == XmlPullParser.END_TAG && "image".equals(name)) {
                        inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        // Text and other events are skipped; nextText reads the text of the
                        // elements that are used.
                        continue;
                    } else if ("item".equals(name)) {
                        // Per-item fields are reset at each item, so one item's values never carry
                        // over into the next.
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        itemUri = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            itemUri = parser.getAttributeValue(null, "url");
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            this.image = parser.nextText();
                        }
                    } else if ("description".equals(name)) {
                        this.description = parser.nextText();
                    } else if ("link".equals(name)) {
                        this.link = parser.nextText();
                    } else if ("language".equals(name)) {
                        this.language = parser.nextText();
                    } else if ("category".equals(name)) {
                        this.category = parser.nextText();
                    } else if ("itunes:author".equals(name) || "author".equals(name)) {
                        this.author = parser.nextText();
                    } else if ("itunes:image".equals(name)) {
                        this.image = parser.getAttributeValue(null, "href");
                    }
                }
            } finally {
                // Runs on every exit, including the read error that a cancel's disconnect causes;
                // the field is then cleared so cancel has nothing old to close.
                urlConnection.disconnect();
                this.connection = null;
            }
        }

        /** The built playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A failed or cancelled run gives no playlist at all rather than a partial one.
            if (this.cancelled || this.failed) {
                return null;
            }
            // The new playlist starts with no current track and no shuffle order.
            Playlist playlist = new Playlist();
            playlist.id = this.key;
            // The key also names the asset folder, so ASSET tracks open under a folder named like
            // the playlist id.
            playlist.folder = this.key;
            playlist.title = this.title;
            playlist.className = this.className;
            playlist.source = this.source;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.category = this.category;
            playlist.image = this.image;
            playlist.link = this.link;
            playlist.language = this.language;
            // The AudioItem objects are shared, not copied; each call to build gives a new
            // Playlist over the same items.
            playlist.items.addAll(this.items);
            return playlist;
        }

        public void cancel() {
            // The flag is set before the disconnect, so the expanding thread, woken by the read
            // error, sees cancelled and does not mark the run failed.
            this.cancelled = true;
            // Read into a local once, because the expanding thread may clear the field at any
            // moment.
            HttpURLConnection urlConnection = this.connection;
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !this.started;
        }

        public boolean isRunning() {
            return this.running;
        }
    }

    /**
     * The JSON store of one playlist in the app's private files, with the time it was saved. The
     * state can be set to CANCELLED from another thread; a load or save then ends as cancelled.
     */
    public static class PlaylistFile {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Written by load and save and by any thread that sets CANCELLED; finish never overwrites
         * CANCELLED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Save time in ms since the epoch: of the file read by load, or of the last save. */
        public long lastModified;
        /**
         * Set by the constructor or by load; save writes this playlist, so save needs one that is
         * not null.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is broken. */
        public void load(Context context, String filename) throws IOException {
            this.state = LoadState.RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException, which ends in
                // FAILED and is rethrown.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    // The whole file is read into memory in 8 KB chunks before parsing.
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // savedTime is required; a file without it fails as broken.
                this.lastModified = json.getLong("savedTime");
                this.playlist = fromJson(json);
                // If another thread cancelled meanwhile, the state stays CANCELLED, though the
                // playlist and time are still stored.
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load (or the one given to save). */
        public Playlist read(Context context) {
            // Null until load succeeds when made with the no-argument constructor.
            return this.playlist;
        }

        public void save(Context context, String filename) throws IOException {
            this.state = LoadState.RUNNING;
            try {
                // The same time goes into the file and into lastModified, so a later load reads
                // back exactly this value.
                long now = System.currentTimeMillis();
                byte[] text = toJson(this.playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier file of the same name rather than appending.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                // Updated only after the bytes are written and the stream closed.
                this.lastModified = now;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        private void finish(LoadState end) {
            // CANCELLED stays once set: a load or save that ends after a cancel leaves it, so
            // isCancelled remains true.
            if (this.state != LoadState.CANCELLED) {
                this.state = end;
            }
        }

        public boolean isPending() {
            return this.state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long savedTime) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTime", savedTime);
            // JSONObject.put with a null value leaves the key out, and fromJson reads a missing
            // key as null, so null fields come back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            // Enums are stored by name and track types by toWord, the forms fromJson reads back
            // with valueOf and fromWord.
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("image", playlist.image);
            json.put("link", playlist.link);
            json.put("language", playlist.language);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.trackType.toWord());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Neither the current index nor the playback state is saved, so a loaded playlist
            // starts with no current track and Stopped.
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.image = json.optString("image", null);
            playlist.link = json.optString("link", null);
            playlist.language = json.optString("language", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required for every track; one missing fails the whole load as a
                // broken file.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.fromWord(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
