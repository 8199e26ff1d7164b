/*
 * STAND-IN for the Audience Network ad SDK, which no registry here serves. Ad services are not
 * rebuilt: nothing reaches a network, every load reports "no fill", and each call that would
 * reach the ad network writes one log line (tag "AudienceNetwork") saying what was asked.
 */
package com.facebook.ads;

/** What a listener is told about. */
public interface Ad {
}
