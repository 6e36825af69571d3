/*
 * Stand-in for part of the AppLovin SDK, which no package registry serves: only the members
 * AppLovinInterstitialHelper calls. No ad network is reached.
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
