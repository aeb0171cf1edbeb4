/*
 * Declares the player kinds the app names; STREAM is the only constant.
 */
package com.evretec.percussion.sounds;

/**
 * The kind of player the app uses. Tracks are streamed or played through the one MediaPlayer
 * service, so STREAM is the only kind.
 */
public enum PlayerType {
    STREAM
}
