/*
 * STAND-IN for the Audience Network ad SDK, which no registry here serves. Ad services are not
 * rebuilt: nothing reaches a network, every load reports "no fill", and each call that would
 * reach the ad network writes one log line (tag "AudienceNetwork") saying what was asked.
 */
package com.facebook.ads;

/**
 * Unlike the SDK's AdError, this has no getErrorCode or getErrorMessage.
 */
public class AdError {

    static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int code;
    private final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
