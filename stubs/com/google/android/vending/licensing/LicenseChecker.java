// Stand-in for Google Play's licensing library, which no registry here serves. The licence service
// it asks runs only inside Google Play, so this stand-in always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in: checkAccess always reports dontAllow with NOT_LICENSED.
 */
public class LicenseChecker {
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    /**
     * Reports dontAllow at once on the calling thread without contacting Google Play, whereas the
     * library's checker asks the Play licensing service and answers later.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
