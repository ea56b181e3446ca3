/*
 * Runs every AudioScreenTest case against the Audio264695 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264695Test extends AudioScreenTest {
    public Audio264695Test() {
        super(Audio264695.class, R.string.Audio264695_activity_title, R.array.Audio264695_track_titles, R.array.Audio264695_track_types);
    }
}
