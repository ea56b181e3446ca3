/*
 * Lists player commands that a state may refuse; SEEK_TO is the only one.
 */
package playback;

/**
 * Commands a player may or may not accept in its current state.
 */
public enum PlayerCommand {
    SEEK_TO
}
