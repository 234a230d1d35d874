/*
 * Describes one playlist track and travels between components as a Parcelable. Its Source decides
 * how the player opens the url and whether the track may be cached or shared. Playlist data is
 * turned into a Source by fromToken, which goes by the url when the token is missing or unknown.
 * The player tells tracks apart with isSameTrack, not equals.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset file name (inside the playlist's folder), a local
 * file path or an http(s) URL, as the source says.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the tokens of the _track_types arrays.
     */
    public enum Source {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a _track_types token. Without a known token, an http(s) url is a remote file, a
         * path starting with "/" a local file, and anything else an asset.
         */
        public static Source fromToken(String token, String url) {
            // Example tokens: " Stream " matches STREAM after the trim and the case-insensitive
            // compare; "video" matches nothing and falls through to the url checks.
            if (token != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(token.trim())) {
                        return source;
                    }
                }
            }
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                return REMOTE;
            } else if (url != null && url.startsWith("/")) {
                return FILE;
            }
            return ASSET;
        }
    }

    /**
     * The fields are public and mutable; artist, album and year are not set by the constructor and
     * stay null until someone fills them in.
     */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The source is written by name(), so valueOf gives back the same constant.
        source = Source.valueOf(in.readString());
    }

    /**
     * An item that is no track: it matches no item of any playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote audio files can be downloaded to the cache; live streams never end.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * Remote files and live streams have a URL that means something outside this app.
     */
    public boolean hasShareableUrl() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    /**
     * Same url, title and source; false for null.
     */
    public boolean isSameTrack(AudioItem other) {
        // description, artist, album and year are left out, so a track whose tags are filled in
        // later is still the same track.
        return other != null
                && equal(url, other.url)
                && equal(title, other.title)
                && source == other.source;
    }

    /**
     * Two nulls are the same track; one null is not.
     */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
