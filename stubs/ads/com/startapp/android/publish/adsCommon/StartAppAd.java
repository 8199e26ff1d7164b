/*
 * STAND-IN for the StartApp ad SDK, which no registry here serves. Ad services are not rebuilt:
 * nothing reaches a network, every load reports "no fill", and each call that would reach the ad
 * network writes one log line (tag "StartApp") saying what was asked.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

/** An interstitial. */
public class StartAppAd {

    public enum AdMode { AUTOMATIC, VIDEO }

    private AdMode mode;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        Log.i("StartApp", "disableSplash");
    }

    /**
     * Fails before returning; the SDK fetches over the network and calls back later.
     */
    public void loadAd(AdMode mode, AdEventListener listener) {
        this.mode = mode;
        Log.i("StartApp", "interstitial loadAd mode=" + mode);
        listener.onFailedToReceiveAd("No fill");
    }

    /** Never reached here: no load succeeds. */
    public void showAd() {
        Log.i("StartApp", "interstitial showAd mode=" + mode);
    }
}
