/*
 * Stand-in for part of the AppLovin SDK, which no package registry serves: only the members
 * AppLovinInterstitialHelper calls. No ad network is reached.
 */
package com.applovin.sdk;

/** A received ad. */
public interface AppLovinAd {
}
