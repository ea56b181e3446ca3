/*
 * Names the stages of a playlist's load, expand and save jobs: each job's running state, its
 * outcome and its cancellation.
 */
package com.ralneto.laguqosidahmodernoffline;

/**
 * State of a playlist manager's last job, stored by name in the manager's preferences (key STATUS)
 * and sent as the STATUS extra of its broadcasts.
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
