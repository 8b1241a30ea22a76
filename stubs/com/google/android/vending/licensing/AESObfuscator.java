// Stand-in for Google Play's licensing library, which no registry here serves. Only the calls that
// ApkExpansionFiles makes are here.
package com.google.android.vending.licensing;

/**
 * Stand-in: nothing is ever obfuscated, as the stand-in policy stores nothing.
 */
public class AESObfuscator {
    /**
     * Ignores the salt, application id and device id, whereas the library's class derives its
     * encryption key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
