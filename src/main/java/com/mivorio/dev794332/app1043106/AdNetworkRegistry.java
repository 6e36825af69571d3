/*
 * Holds one process-wide set of enabled ad network names. load replaces the set's contents from a
 * string-array resource, and isEnabled answers membership. Both lock the instance, so a lookup
 * never sees a half-filled set. Before the first load, every name is reported as disabled.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which ad networks the app enables, by network name, as R.array.ad_networks_enabled lists them.
 */
public final class AdNetworkRegistry {
    private static final AdNetworkRegistry instance = new AdNetworkRegistry();
    private final Set<String> enabled = new HashSet<>();

    public static AdNetworkRegistry getInstance() {
        return instance;
    }

    /** Reads the enabled networks from the app's resources. */
    public synchronized void load(Context context) {
        // clear comes first, so a repeated load replaces the set instead of adding to it;
        // duplicate names in the array collapse into one entry.
        enabled.clear();
        enabled.addAll(Arrays.asList(context.getResources().getStringArray(R.array.ad_networks_enabled)));
    }

    public synchronized boolean isEnabled(String networkName) {
        return enabled.contains(networkName);
    }
}
