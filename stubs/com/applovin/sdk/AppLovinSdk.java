/*
 * Stand-in for part of the AppLovin SDK, which no package registry serves: only the members
 * AppLovinInterstitialHelper calls. No ad network is reached.
 */
package com.applovin.sdk;

import android.content.Context;

/** The SDK of one application: loads fail until initializeSdk has run. */
public final class AppLovinSdk {
    private static AppLovinSdk instance;
    private final Context context;
    private final AppLovinAdService adService = new AppLovinAdService(this);
    boolean initialized;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (null == instance || instance.context != application) {
            instance = new AppLovinSdk(application);
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        // Marks the SDK ready at once, while the real SDK initialises asynchronously.
        getInstance(context).initialized = true;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
