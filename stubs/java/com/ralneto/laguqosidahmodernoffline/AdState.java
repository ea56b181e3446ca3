package com.ralneto.laguqosidahmodernoffline;

/**
 * Stand-in for the ad network, which is not part of this app: when an interstitial helper runs
 * the caller's action (InterstitialHelperBase.getAdState). No ad is shown.
 */
public class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_CLOSE = 2;
    public static final int RUN_ON_CLOSE_OR_FAIL = 3;
}
