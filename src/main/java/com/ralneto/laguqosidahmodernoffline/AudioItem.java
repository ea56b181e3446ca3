/*
 * Describes one playable track and carries it between components as a Parcelable. TrackType turns
 * the lowercase type words into enum values and back. isAsset, isDownloadable and isSameTrack let
 * the player decide how to open a track and whether a track it is handed is the one already
 * loaded. Identity rests on the uri alone, so two items with different titles but one address
 * count as the same track.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its address (an asset name under the playlist's folder, a file path or
 * a remote address), its texts and its track type.
 */
public class AudioItem implements Parcelable {

    /**
     * The type word of a track in the screens' track-types arrays: "asset", "file" (a local path or
     * a remote address), "stream" (a live stream) or "podcast" (a podcast feed, expanded into its
     * episodes by the playlist manager).
     */
    public enum TrackType {
        ASSET,
        FILE,
        STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromWord(String word) {
            // Trims and upper-cases in Locale.US, so " podcast " becomes PODCAST. valueOf throws
            // IllegalArgumentException for a word that names no constant.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        String toWord() {
            // Does the reverse of fromWord: STREAM gives "stream".
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * One instance is shared by every caller of empty(), so a change to its public fields shows
     * everywhere. Its FILE type and empty uri make isAsset and isDownloadable both false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri names an asset under the playlist's folder. */
    public boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    /** True when the uri is a remote (http or https) address. */
    public boolean isDownloadable() {
        String lower = this.uri != null ? this.uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Same track: same address, also for items of two different playlists. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(this.uri, other.uri);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // The same object matches itself, and two nulls match. A null first item never matches a
        // non-null second, and a null second item is handled inside isSameTrack.
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.uri);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
        // The enum goes out by its name, so trackType must not be null here. CREATOR reads the
        // fields back in exactly this order.
        parcel.writeString(this.trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), null);
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            // The type is set after construction because the constructor's three strings are read
            // first, in write order, and the type name comes last in the parcel.
            item.trackType = TrackType.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
