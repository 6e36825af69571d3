/*
 * Stand-in for part of the AppLovin SDK, which no package registry serves: only the members
 * AppLovinInterstitialHelper calls. No ad network is reached.
 */
package com.applovin.sdk;

/** The size of an ad to load. */
public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
