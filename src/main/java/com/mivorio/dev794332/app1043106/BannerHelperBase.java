/*
 * Defines what each banner ad network must supply. Each subclass reports whether it is enabled,
 * whether a given banner view can be shown on an activity, and a banner type code. It fills a
 * container through loadBanner, whose order argument places it among the other helpers.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner ad network. AdHelper asks the helpers in order to fill a screen's ad slot.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean canShowBanner(Activity activity, View bannerView);

    /** Puts a banner into adContainer; true when it did. order is the helper's place in the row. */
    public abstract boolean loadBanner(Activity activity, ViewGroup adContainer, int order);

    protected abstract int getBannerType();
}
