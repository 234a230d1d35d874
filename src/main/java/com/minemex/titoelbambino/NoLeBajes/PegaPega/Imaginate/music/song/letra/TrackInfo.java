/*
 * Holds one track's details in public fields that readers fill and screens read. Only the song
 * title goes through a setter, which keeps it non-null, and a single shared instance stands for
 * "no info".
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

/**
 * Details of one track: the tags of a file or asset (artist, album, year), or the figures a live
 * stream's server reports (status, listeners, bitrate and the song now playing).
 */
public class TrackInfo {
    /**
     * Created once and never replaced, so every caller of none() gets the same object and an
     * identity check holds.
     */
    private static final TrackInfo NONE = new TrackInfo();

    public String artist = "";
    public String album = "";
    public String year = "";
    // The stream's status as its server reports it: 0 is offline, anything else online.
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    // In kbps.
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared "no info" value; callers compare it by identity.
     */
    public static TrackInfo none() {
        return NONE;
    }

    /**
     * Never null; empty when the track reports no title.
     */
    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        // A null title becomes "", which is why getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }
}
