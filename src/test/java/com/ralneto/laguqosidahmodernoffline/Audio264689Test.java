/*
 * Runs every AudioScreenTest case against the Audio264689 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264689Test extends AudioScreenTest {
    public Audio264689Test() {
        super(Audio264689.class, R.string.Audio264689_activity_title, R.array.Audio264689_track_titles, R.array.Audio264689_track_types);
    }
}
