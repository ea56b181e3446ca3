/*
 * Runs every AudioScreenTest case against the Audio264688 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264688Test extends AudioScreenTest {
    public Audio264688Test() {
        super(Audio264688.class, R.string.Audio264688_activity_title, R.array.Audio264688_track_titles, R.array.Audio264688_track_types);
    }
}
