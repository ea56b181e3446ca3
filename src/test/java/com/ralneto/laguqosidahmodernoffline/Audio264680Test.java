/*
 * Runs every AudioScreenTest case against the Audio264680 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264680Test extends AudioScreenTest {
    public Audio264680Test() {
        super(Audio264680.class, R.string.Audio264680_activity_title, R.array.Audio264680_track_titles, R.array.Audio264680_track_types);
    }
}
