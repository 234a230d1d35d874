/*
 * Names the player kinds; STREAM is the only one and also the stored default.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

/**
 * The kind of player a screen drives. The PLAYER_TYPE extra carries the ordinal.
 */
public enum PlayerType {
    STREAM
}
