/*
 * Base for interstitial-ad helpers that decides when a caller's action runs relative to an ad,
 * based on the value subclasses return from getAdState(). show stores the action, then runs it
 * before showing, after showing, or at once when canLoadAd refuses; otherwise it waits for
 * onAdClosed or onAdFailed, which subclasses call. Every run goes through runPendingAction, which
 * clears the action afterwards, so it runs at most once per show, and AdHelper.afterInterstitial()
 * is called on each close, each failure and each immediate run. Separately, static fields shared
 * by all helpers record the audio item reported when playback pauses, fed by one receiver
 * registered through registerAudioStateReceiver.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    private static AudioServiceReceiver audioStateReceiver;
    /**
     * When true, the next Paused broadcast stores its item in currentItem and resets this flag, so
     * only one item is captured per request.
     */
    static boolean awaitingPausedItem = false;
    static AudioItem currentItem = null;
    /**
     * Action handed to show(); nulled after it runs so a later close or failure callback cannot
     * run it a second time.
     */
    private Runnable pendingAction;
    boolean isEnabled = true;
    static boolean wasPlaying = false;

    protected abstract boolean canLoadAd(Activity activity);

    protected abstract boolean canShowAd(Activity activity);

    protected abstract int getAdState();

    protected abstract boolean isReady();

    protected abstract void loadAd();

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_CHANGED broadcasts are handled; Enum.valueOf throws if the state extra is
            // missing or names no PlaybackState constant.
            if (intent != null && "com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.ralneto.laguqosidahmodernoffline.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        if (InterstitialHelperBase.awaitingPausedItem) {
                            InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.ralneto.laguqosidahmodernoffline.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingPausedItem = false;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    static void registerAudioStateReceiver(Context context) {
        // Keeping a single static receiver makes repeated registration a no-op until
        // unregisterAudioStateReceiver clears the field.
        if (audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralneto.laguqosidahmodernoffline.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioStateReceiver, intentFilter);
        }
    }

    static void unregisterAudioStateReceiver(Context context) {
        if (audioStateReceiver != null) {
            // Unregistering a receiver the context does not hold throws IllegalArgumentException;
            // it is caught and the field is still cleared, so a later register call starts fresh.
            try {
                context.unregisterReceiver(audioStateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            audioStateReceiver = null;
        }
    }

    protected void onAdDismissed() {
    }

    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected final void onAdClosed() {
        // On close, the action runs only for the two RUN_ON_CLOSE states; under the other states
        // show has already run it or does not defer it.
        if (getAdState() == AdState.RUN_ON_CLOSE || getAdState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdHelper.afterInterstitial();
    }

    protected final void onAdFailed() {
        // On failure only RUN_ON_CLOSE_OR_FAIL runs the action, so under RUN_ON_CLOSE a failed ad
        // leaves it pending until the next show replaces it.
        if (getAdState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdHelper.afterInterstitial();
    }

    public final boolean show(Activity activity, Runnable runnable) {
        // Replaces any action still pending from an earlier show.
        this.pendingAction = runnable;
        if (getAdState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdHelper.afterInterstitial();
        }
        // Example: under RUN_ON_CLOSE with canLoadAd true, nothing runs here and the action waits
        // for onAdClosed; with canLoadAd false the action runs at once and false is returned.
        boolean canLoadAd = canLoadAd(activity);
        if (!canLoadAd || getAdState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdHelper.afterInterstitial();
        }
        return canLoadAd;
    }
}
