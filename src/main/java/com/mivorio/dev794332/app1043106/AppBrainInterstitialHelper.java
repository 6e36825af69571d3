/*
 * Disabled interstitial provider: it reports no ad type and is never enabled or loaded, and loadAd
 * and showAd always return false, so callers never get an ad from it.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final int getAdType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean loadAd(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean showAd(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void clearAd() {
    }

    @Override
    public final String getNetworkName() {
        // The network name is the only hook that returns a real value, so this provider can still
        // be identified.
        return "appbrain";
    }
}
