/*
 * STAND-IN for the Audience Network ad SDK, which no registry here serves. Ad services are not
 * rebuilt: nothing reaches a network, every load reports "no fill", and each call that would
 * reach the ad network writes one log line (tag "AudienceNetwork") saying what was asked.
 */
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
