package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ad and keeps no state.
 */
public class AdHelper {
    public static void onActivityStop(Activity activity) {
    }
}
