/*
 * UNKNOWN precedes the loading, expanding and saving groups; a stored name stops matching if its
 * constant is renamed.
 */
package com.solrara.lagubtskpop;

/**
 * Where a PlaylistManager's last job stands. The managers store it by name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
