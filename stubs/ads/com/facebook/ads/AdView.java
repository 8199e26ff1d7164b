/*
 * STAND-IN for the Audience Network ad SDK, which no registry here serves. Ad services are not
 * rebuilt: nothing reaches a network, every load reports "no fill", and each call that would
 * reach the ad network writes one log line (tag "AudienceNetwork") saying what was asked.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/** A banner: an empty view of the ad size's height. */
public class AdView extends View implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls onError before returning; the SDK loads over the network and reports later.
     */
    public void loadAd() {
        Log.i("AudienceNetwork", "banner loadAd placement=" + placementId + " height=" + adSize.heightDp);
        if (listener != null)
            listener.onError(this, AdError.NO_FILL);
    }

    public void destroy() {
        Log.i("AudienceNetwork", "banner destroy placement=" + placementId);
        listener = null;
    }
}
