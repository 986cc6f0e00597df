/*
 * Fourteen states: UNKNOWN plus groups for loading, expanding and saving, each with an in-progress
 * state and its outcomes.
 */
package com.bellaro.parakeet.sounds;

/**
 * The state of the last load, expand or save of a PlaylistManager. The managers store it in their
 * shared preferences by name, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
