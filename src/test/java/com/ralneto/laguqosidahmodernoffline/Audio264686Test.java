/*
 * Runs every AudioScreenTest case against the Audio264686 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264686Test extends AudioScreenTest {
    public Audio264686Test() {
        super(Audio264686.class, R.string.Audio264686_activity_title, R.array.Audio264686_track_titles, R.array.Audio264686_track_types);
    }
}
