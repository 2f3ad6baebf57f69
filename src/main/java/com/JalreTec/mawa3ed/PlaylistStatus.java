package com.JalreTec.mawa3ed;

/**
 * What a playlist manager is doing or last did; stored by name, so screens read it back with
 * valueOf.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
