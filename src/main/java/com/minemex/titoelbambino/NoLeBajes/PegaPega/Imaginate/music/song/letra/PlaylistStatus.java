/*
 * Lists the steps of three jobs on a playlist (loading, saving and expanding), each with running,
 * finished and error values, plus UNKNOWN and cancel values for loading and expanding.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

/**
 * The last step a playlist manager took. The names are stored as text in the manager's
 * preferences and sent in its broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
