package com.telvinix.resourcesmanager;

/**
 * Receives the licence check outcome from ApkExpansionFiles.
 */
public interface ApkExpansionFilesCallback {
    /**
     * Will be passed once the check has allowed.
     */
    void onSuccess();

    /**
     * Will be passed once the check has refused or failed.
     *
     * @param errorCode The reason or error code of the check.
     */
    void onError(int errorCode);
}
