/*
 * Keeps two lazily built static helper chains. Banners are tried in a fixed order until one fills
 * the slot. Interstitials are requested from every enabled helper and shown first-loaded-first.
 * loadInterstitial has to run before showInterstitial, because only it creates the interstitial
 * chain and fills the network registry. refresh releases the interstitials and clears both chains,
 * so the next call builds them again.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Fills the screens' ad slot through the banner helpers, in order, and loads and shows the
 * interstitial helpers. Only enabled helpers are loaded or shown.
 */
public final class AdHelper {
    /**
     * Created on the first loadBanner call and set back to null by refresh.
     */
    private static BannerHelperBase[] bannerHelpers;
    /**
     * Created by loadInterstitial only; while it is null, showInterstitial returns false at once.
     */
    private static InterstitialHelperBase[] interstitialHelpers;

    private AdHelper() {
    }

    /** Fills contentAdLayout from the first banner helper that loads; it stays empty when none does. */
    public static boolean loadBanner(Activity activity, LinearLayout contentAdLayout) {
        if (null == activity || null == contentAdLayout) return false;
        if (null == bannerHelpers) {
            bannerHelpers = new BannerHelperBase[] {new NullBannerHelperOne(), new NullBannerHelperTwo(),
                    new NullBannerHelperThree(), new NullBannerHelperFour()};
        }
        for (int order = 0; order < bannerHelpers.length; order++) {
            BannerHelperBase helper = bannerHelpers[order];
            // The array index is passed as order, so the first helper gets 0. The && skips
            // loadBanner for disabled helpers, and the loop stops at the first true.
            if (helper.isEnabled() && helper.loadBanner(activity, contentAdLayout, order)) return true;
        }
        return false;
    }

    /** Requests an interstitial from each enabled helper that has none loaded; true when one was requested. */
    public static boolean loadInterstitial(Activity activity) {
        if (null == interstitialHelpers) {
            // The registry is read from resources again each time the chain is rebuilt after
            // refresh.
            AdNetworkRegistry.getInstance().load(activity);
            interstitialHelpers = new InterstitialHelperBase[] {
                    new AppLovinInterstitialHelper(activity.getString(R.string.applovin_sdk_key)),
                    new AppBrainInterstitialHelper(), new NullInterstitialHelperOne(),
                    new NullInterstitialHelperTwo(), new NullInterstitialHelperThree()};
        }
        boolean requested = false;
        for (InterstitialHelperBase helper : interstitialHelpers) {
            // |= keeps an earlier true, so one successful request out of several makes the result
            // true. Helpers that already hold an ad are not asked again.
            if (helper.isEnabled() && !helper.isLoaded()) requested |= helper.loadAd(activity);
        }
        return requested;
    }

    /** Shows the first loaded interstitial; a shown ad must be loaded again before the next show. */
    public static boolean showInterstitial(Activity activity) {
        if (null == interstitialHelpers) return false;
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.isEnabled() && helper.isLoaded() && helper.showAd(activity)) return true;
        }
        return false;
    }

    /** Drops the loaded ads; the next load creates the helpers anew from the registry. */
    public static void refresh() {
        if (null != interstitialHelpers) {
            for (InterstitialHelperBase helper : interstitialHelpers) helper.release();
        }
        interstitialHelpers = null;
        bannerHelpers = null;
    }
}
