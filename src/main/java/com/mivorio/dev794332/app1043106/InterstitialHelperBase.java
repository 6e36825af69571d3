/*
 * Defines what each interstitial ad network must implement: its type, whether it is enabled,
 * loading, showing, checking whether an ad is loaded, and clearing it. Lifecycle hooks log the
 * events under the network name by default, and subclasses may override them.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.util.Log;

/**
 * One interstitial ad network. AdHelper creates, loads and shows the helpers; a subclass reports
 * what its network answers through the hooks below.
 */
public abstract class InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBase";

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    /** Requests an ad; true when a request was made. */
    protected abstract boolean loadAd(Activity activity);

    /** Shows the loaded ad; true when it was shown. */
    protected abstract boolean showAd(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void clearAd();

    /** Drops the loaded ad and what holds it. */
    protected void release() {
        // By default, release only clears the ad; a subclass that holds more can override it.
        clearAd();
    }

    public String getNetworkName() {
        // Every default hook logs this name, so subclasses override it to tell networks apart in
        // the log.
        return "none";
    }

    protected void onBeforeShow(Activity activity) {
        // The log line names the activity by its simple class name.
        Log.i(TAG, getNetworkName() + " interstitial showing on " + activity.getClass().getSimpleName());
    }

    protected void onAdLoadFailed() {
        Log.w(TAG, getNetworkName() + " interstitial failed to load");
    }

    protected void onAdHidden() {
        Log.i(TAG, getNetworkName() + " interstitial hidden");
    }

    protected void onAdCompleted() {
        Log.i(TAG, getNetworkName() + " interstitial completed");
    }
}
