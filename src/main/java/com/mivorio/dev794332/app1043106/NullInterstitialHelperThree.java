/*
 * Inactive interstitial provider: every boolean hook returns false and the ad type is NONE, so any
 * load or show request through it quietly does nothing.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;

public final class NullInterstitialHelperThree extends InterstitialHelperBase {
    @Override
    protected final int getAdType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void clearAd() {
        // nop
    }
}
