// Stand-in for Google Play's licensing library, which no registry here serves. Only the calls that
// ApkExpansionFiles makes are here.
package com.google.android.vending.licensing;

/**
 * Receives the outcome of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
