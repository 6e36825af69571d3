/*
 * Lists the ways tracks can be played; PodcastPreferences falls back to STREAM.
 */
package com.mivorio.dev794332.app1043106;

/**
 * How tracks are played: STREAM plays a remote track from its URL as it arrives.
 */
public enum PlayerMode {
    STREAM
}
