/*
 * Stand-in for part of the AppLovin SDK, which no package registry serves: only the members
 * AppLovinInterstitialHelper calls. No ad network is reached.
 */
package com.applovin.sdk;

/** Answers each load through its listener: an ad once the SDK is initialised, else an error code. */
public final class AppLovinAdService {
    public static final int ERROR_SDK_NOT_INITIALIZED = -1;
    private final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        if (sdk.initialized) {
            // Replies at once with an empty ad, unlike the real asynchronous network load.
            listener.adReceived(new AppLovinAd() {
            });
        } else {
            listener.failedToReceiveAd(ERROR_SDK_NOT_INITIALIZED);
        }
    }
}
