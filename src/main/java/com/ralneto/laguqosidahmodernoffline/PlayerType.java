/*
 * Playback kinds; STREAM is the only value.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * How a track is played; stored by name under the default preference DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    STREAM
}
