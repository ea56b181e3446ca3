/*
 * Runs every AudioScreenTest case against the Audio264674 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264674Test extends AudioScreenTest {
    public Audio264674Test() {
        super(Audio264674.class, R.string.Audio264674_activity_title, R.array.Audio264674_track_titles, R.array.Audio264674_track_types);
    }
}
