/*
 * STAND-IN for the Audience Network ad SDK, which no registry here serves. Ad services are not
 * rebuilt: nothing reaches a network, every load reports "no fill", and each call that would
 * reach the ad network writes one log line (tag "AudienceNetwork") saying what was asked.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final String placementId;
    private AdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls onError before returning; the SDK loads over the network and reports later.
     */
    public void loadAd() {
        Log.i("AudienceNetwork", "interstitial loadAd placement=" + placementId);
        if (listener != null)
            listener.onError(this, AdError.NO_FILL);
    }

    /** Never reached here: no load succeeds. */
    public void show() {
        Log.i("AudienceNetwork", "interstitial show placement=" + placementId);
    }
}
