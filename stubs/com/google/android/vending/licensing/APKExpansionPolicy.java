// Stand-in for Google Play's licensing library, which no registry here serves. Only the calls that
// ApkExpansionFiles makes are here.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in: holds the expansion files that a licence server sends. The stand-in LicenseChecker
 * asks no server, so it holds none.
 */
public class APKExpansionPolicy {
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
    }

    /**
     * Always 0 here; the library's policy returns how many expansion URLs the licence server sent.
     */
    public int getExpansionURLCount() {
        return 0;
    }

    /**
     * Null for every index in this stub, where the library returns the stored URL.
     */
    public String getExpansionURL(int index) {
        return null;
    }

    public String getExpansionFileName(int index) {
        return null;
    }
}
