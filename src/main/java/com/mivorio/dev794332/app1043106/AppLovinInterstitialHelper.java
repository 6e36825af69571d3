/*
 * Connects the AppLovin SDK to the InterstitialHelperBase hooks, and serves as its own load and
 * display listener. loadAd creates a dialog and asks the SDK for the next interstitial. The SDK
 * then calls back adReceived, which stores the ad, or failedToReceiveAd, which drops both fields
 * and reports the failure. isLoaded is true only when both the dialog and the received ad are
 * held, and showAd renders that ad. adHidden, clearAd and release reset those shared fields, so
 * each shown ad needs a new loadAd. Static helpers start the SDK and save the user's consent
 * choice.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase implements AppLovinAdDisplayListener, AppLovinAdLoadListener {
    private String appKey = null;
    private AppLovinInterstitialAdDialog interstitialDialog;
    /**
     * Set by loadAd and by adReceived, and cleared on failure, hide, clearAd or release; isLoaded
     * needs both fields to be non-null.
     */
    private AppLovinAd loadedAd;

    public AppLovinInterstitialHelper(String appKey) {
        this.appKey = appKey;

        new StringBuilder("AppLovinInterstitialHelper - applovin interstitial app key ").append(this.appKey);
    }

    @Override
    protected final boolean isEnabled() {
        // Enablement comes from the shared registry under the key "applovin", and both loadAd and
        // showAd check it again.
        return AdNetworkRegistry.getInstance().isEnabled("applovin");
    }

    @Override
    protected final int getAdType() {
        return AdNetworkType.APPLOVIN;
    }

    static void initializeSdk(Context context) {
        if (null != context) {
            // A null context skips initialization without error.
            AppLovinSdk.initializeSdk(context);
        }
    }

    static void setConsent(Context context, boolean hasUserConsent) {
        if (null != context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // only write when the stored consent is missing or differs
            boolean doUpdate = !sp.contains("applovin_consent") || sp.getBoolean("applovin_consent", true) != hasUserConsent;
            if (doUpdate) {
                AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
                // The stored flag is what later calls compare against, so it is written only after
                // the SDK setting is changed.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", hasUserConsent).apply();
            }
        }
    }

    @Override
    protected final boolean isLoaded() {
        return null != interstitialDialog && null != loadedAd;
    }

    @Override
    protected final boolean loadAd(final Activity activity) {
        boolean result = false;
        if (null != activity && isEnabled()) {
            final AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
            interstitialDialog = AppLovinInterstitialAd.create(sdk, activity);

            if (null != interstitialDialog) {
                // The listeners are attached before loadNextAd so that the load result reaches
                // this object.
                interstitialDialog.setAdLoadListener(this);
                interstitialDialog.setAdDisplayListener(this);
                sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            }
            // True means the request was sent, not that an ad arrived; the outcome comes later
            // through adReceived or failedToReceiveAd.
            result = null != interstitialDialog;
        }
        return result;
    }

    @Override
    protected final boolean showAd(final Activity activity) {
        if (!isEnabled()) return false;

        if (null == interstitialDialog) {
            Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
            return false;
        }

        if (null == loadedAd) {
            Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
            return false;
        }

        // onBeforeShow runs before rendering; the true result only means rendering was requested.
        onBeforeShow(activity);
        interstitialDialog.showAndRender(loadedAd);
        return true;
    }

    @Override
    protected final void clearAd() {
        interstitialDialog = null;
        loadedAd = null;
    }

    @Override
    protected final void release() {
        interstitialDialog = null;
        loadedAd = null;
    }

    @Override
    public final void adReceived(AppLovinAd ad) {
        // Storing the ad makes isLoaded true, because loadAd has already set the dialog.
        loadedAd = ad;
        checkAppKey();
    }

    @Override
    public final void failedToReceiveAd(int errorCode) {
        checkAppKey();

        // The dialog is dropped as well, so isLoaded stays false until another loadAd.
        interstitialDialog = null;
        loadedAd = null;

        onAdLoadFailed();
    }

    @Override
    public final void adHidden(AppLovinAd ad) {
        // Both fields are cleared before the base is notified, so the helper reads as unloaded and
        // the next ad needs a new loadAd.
        interstitialDialog = null;
        loadedAd = null;

        onAdHidden();
        onAdCompleted();
    }

    private void checkAppKey() {
        if ("".equals(appKey)) {
        }
    }

    @Override
    public final void adDisplayed(AppLovinAd ad) {
    }

    @Override
    public final String getNetworkName() {
        return "applovin";
    }
}
