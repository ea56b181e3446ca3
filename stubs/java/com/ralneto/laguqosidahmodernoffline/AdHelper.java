package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app: it shows no ad and keeps no state.
 */
public class AdHelper {
    /** Would put a banner into the screen's ad slot; the slot stays empty. */
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the banner when a screen comes back. */
    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** Would go on after an interstitial ad has been shown or has failed; none is shown. */
    public static void afterInterstitial() {
    }
}
