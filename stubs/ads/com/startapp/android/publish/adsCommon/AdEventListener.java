/*
 * STAND-IN for the StartApp ad SDK, which no registry here serves. Ad services are not rebuilt:
 * nothing reaches a network, every load reports "no fill", and each call that would reach the ad
 * network writes one log line (tag "StartApp") saying what was asked.
 */
package com.startapp.android.publish.adsCommon;

public interface AdEventListener {

    void onReceiveAd();

    /**
     * The SDK passes an Ad here.
     */
    void onFailedToReceiveAd(String reason);
}
