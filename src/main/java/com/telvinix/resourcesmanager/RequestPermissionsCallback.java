package com.telvinix.resourcesmanager;

/**
 * Receives the storage permission outcome from RequestPermissionsActivity.
 */
public interface RequestPermissionsCallback {
    /**
     * Will be passed once the user grants or denies the permissions.
     *
     * @param granted True if permissions were granted, false otherwise.
     */
    void onRequestPermissionsResult(boolean granted);
}
