/*
 * Runs every AudioScreenTest case against the Audio264685 screen with its title and track arrays.
 */
package com.ralneto.laguqosidahmodernoffline;

public class Audio264685Test extends AudioScreenTest {
    public Audio264685Test() {
        super(Audio264685.class, R.string.Audio264685_activity_title, R.array.Audio264685_track_titles, R.array.Audio264685_track_types);
    }
}
