/*
 * Reads the player mode, stored by enum name under player_mode in the default shared preferences.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /** The stored player mode, STREAM when none or an unknown one is stored. */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name());
        // Matches names exactly, so a stored name with no matching constant falls back to STREAM,
        // where valueOf would throw.
        for (PlayerMode playerMode : PlayerMode.values()) {
            if (playerMode.name().equals(mode)) {
                return playerMode;
            }
        }
        return PlayerMode.STREAM;
    }
}
