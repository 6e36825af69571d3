/*
 * Stand-in for part of the AppLovin SDK, which no package registry serves: only the members
 * AppLovinInterstitialHelper calls. No ad network is reached.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    /**
     * The sdk argument is ignored here; the AppLovin SDK builds the dialog for that SDK instance.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog(context);
    }
}
