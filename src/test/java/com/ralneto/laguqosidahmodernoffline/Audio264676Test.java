/*
 * Runs every AudioScreenTest case against the Audio264676 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264676Test extends AudioScreenTest {
    public Audio264676Test() {
        super(Audio264676.class, R.string.Audio264676_activity_title, R.array.Audio264676_track_titles, R.array.Audio264676_track_types);
    }
}
