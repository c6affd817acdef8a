/*
 * The stages of a playlist job, each with an in-progress and an outcome state: loading (fresh,
 * stale, not found, error, cancelled), expanding, and saving; UNKNOWN is the remaining state.
 */
package com.dorvarel.lagu_minang_viral.offline;

/**
 * Progress of a playlist manager's jobs. The managers store the constant names in preferences, so
 * renaming a constant breaks reading a status stored under the old name.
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
