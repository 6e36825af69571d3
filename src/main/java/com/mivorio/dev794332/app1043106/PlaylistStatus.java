/*
 * Names the steps of a manager's load, expand and save cycle with their outcomes, plus UNKNOWN
 * before any step.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Where a playlist manager stands with its playlist. Stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
