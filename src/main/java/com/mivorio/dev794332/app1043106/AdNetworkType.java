/*
 * Holds int constants only; the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev794332.app1043106;

/**
 * The ad types an interstitial helper reports through getAdType.
 */
public final class AdNetworkType {
    public static final int NONE = 0;
    public static final int APPLOVIN = 1;

    private AdNetworkType() {
    }
}
