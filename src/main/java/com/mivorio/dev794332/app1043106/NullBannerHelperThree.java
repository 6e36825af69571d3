/*
 * Banner provider that does nothing: it is never enabled, never accepts a banner view, never loads
 * into the container, and reports banner type 0.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelperThree extends BannerHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean canShowBanner(Activity activity, View bannerView) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup adContainer, int order) {
        return false;
    }

    @Override
    protected final int getBannerType() {
        return 0;
    }
}
