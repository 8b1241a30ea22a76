/*
 * Runs a Google Play license check through the licensing library's APKExpansionPolicy. Once access
 * is allowed, it exposes the expansion file names, URLs and count that the policy received, plus
 * helpers for the OBB directory and for pruning older file versions. All state is static and
 * shared. start or checkLicense must run first: they set the context and the policy and move
 * sCheckSuccess from CHECK_WAIT to an outcome, and the getters and setCallback read that outcome.
 * Outcomes arrive later, through the library's callback.
 */
package com.telvinix.resourcesmanager;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class ApkExpansionFiles {
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Outcome codes kept in sCheckSuccess. As a static int it starts at 0 (CHECK_WAIT), so before
     * any check the getters behave as if access were not allowed.
     */
    private static final int CHECK_ALLOW = 1;
    private static final int CHECK_ERROR = 3;
    private static final int CHECK_NOT_ALLOW = 2;
    private static final int CHECK_WAIT = 0;
    /**
     * Indices for getExpansionFileName and getExpansionURL: 0 selects the main file and 1 the
     * patch file.
     */
    static final int MAIN_FILE_URL_INDEX = 0;
    static final int PATCH_FILE_URL_INDEX = 1;
    /**
     * Listener that only the check begun by start() notifies, once it completes. It is set through
     * setCallback; checkLicense ignores it.
     */
    private static ApkExpansionFilesCallback sCallback = null;
    private static Context sContext;
    private static String sDeviceId;
    private static AESObfuscator sObfuscator;
    private static String sBase64PublicKey;
    private static LicenseChecker sChecker;
    private static APKExpansionPolicy sAep;
    private static int sCheckSuccess;

    /**
     * After a check has allowed access, later calls skip the server and report success at once.
     * Otherwise the policy is rebuilt and reset, so no stored result is reused, and the callback
     * passed in (not sCallback) receives the outcome. The policy's stored data goes through the
     * library's AES helper, keyed on SALT, the package name and the device's Android ID.
     */
    public static void checkLicense(Context context, String base64PublicKey, final ApkExpansionFilesCallback callback) {
        if(sCheckSuccess != CHECK_ALLOW) {
            try {
                sContext = context;
                sCheckSuccess = CHECK_WAIT;
                sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), "android_id");
                sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
                sAep = new APKExpansionPolicy(sContext, sObfuscator);
                sAep.resetPolicy();
                sBase64PublicKey = base64PublicKey;
                sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);
                sChecker.checkAccess(new LicenseCheckerCallback() {
                    public void allow(int reason) {
                        sCheckSuccess = CHECK_ALLOW;
                        Utils.logWarn("Check allowed");
                        callback.onSuccess();
                    }

                    public void dontAllow(int reason) {
                        sCheckSuccess = CHECK_NOT_ALLOW;
                        Utils.logWarn("Check did not allow. reason=" + Integer.valueOf(reason).toString());
                        // Unlike start(), this path passes the library's own reason or error code
                        // to the callback.
                        callback.onError(reason);
                    }

                    public void applicationError(int errorCode) {
                        sCheckSuccess = CHECK_ERROR;
                        Utils.logWarn("Check error. errorCode=" + Integer.valueOf(errorCode).toString());
                        callback.onError(errorCode);
                    }
                });
            } catch (Exception e) {
            }
        } else {
            callback.onSuccess();
        }

    }

    /**
     * Returns null until access is allowed.
     */
    static String getExpansionFileName(int index) {
        return sCheckSuccess == CHECK_ALLOW ? sAep.getExpansionFileName(index) : null;
    }

    /**
     * Returns 0 until allowed, so a loop over the count does nothing before the check succeeds.
     */
    static int getExpansionFilesCount() {
        return sCheckSuccess == CHECK_ALLOW ? sAep.getExpansionURLCount() : 0;
    }

    /**
     * Prefers app-specific external storage and falls back to the internal files dir. If neither
     * exists it returns an empty string rather than null.
     */
    static String getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }

        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * Uses sContext, which start or checkLicense sets. Before either runs the context is null, and
     * the overload throws on getPackageName.
     */
    static String getExpansionFilesDir() {
        return getExpansionFilesDir(sContext);
    }

    static String getExpansionFilesDir(Context context) {
        // Builds the shared-storage OBB path with a trailing slash, such as <external
        // storage>/Android/obb/<package>/, and creates it if missing. The path is returned whether
        // or not creation worked.
        String dirName = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName() + "/";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dirName;
    }

    static String getExpansionURL(int index) {
        return sCheckSuccess == CHECK_ALLOW ? sAep.getExpansionURL(index) : null;
    }

    /**
     * Reports an outcome that has already been reached right away: -1 for a denial or an error,
     * success if allowed. While the check is still waiting nothing fires, and the stored listener
     * is notified later from start().
     */
    static void setCallback(ApkExpansionFilesCallback callback) {
        switch(sCheckSuccess) {
            case CHECK_ERROR:
            case CHECK_NOT_ALLOW:
                callback.onError(-1);
                break;
            case CHECK_ALLOW:
                callback.onSuccess();
        }
        sCallback = callback;

    }

    /**
     * Same setup as checkLicense, but it reports only through sCallback, which may be registered
     * before or after this call. On failure it passes the state code (2 or 3) to onError rather
     * than the library's reason.
     */
    static void start(Context context, String base64PublicKey) {
        try {
            sContext = context;
            sCheckSuccess = CHECK_WAIT;
            sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), "android_id");
            sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
            sAep = new APKExpansionPolicy(sContext, sObfuscator);
            sAep.resetPolicy();
            sBase64PublicKey = base64PublicKey;
            sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);
            sChecker.checkAccess(new LicenseCheckerCallback() {
                public void allow(int reason) {
                    sCheckSuccess = CHECK_ALLOW;
                    if (sCallback != null) {
                        sCallback.onSuccess();
                    }

                    Utils.logWarn("Check allowed");
                }

                public void dontAllow(int reason) {
                    sCheckSuccess = CHECK_NOT_ALLOW;
                    if (sCallback != null) {
                        sCallback.onError(sCheckSuccess);
                    }

                    Utils.logWarn("Check did not allow. reason=" + Integer.valueOf(reason).toString());
                }

                public void applicationError(int errorCode) {
                    sCheckSuccess = CHECK_ERROR;
                    if (sCallback != null) {
                        sCallback.onError(sCheckSuccess);
                    }

                    Utils.logWarn("Check error. errorCode=" + Integer.valueOf(errorCode).toString());
                }
            });
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Extracts the number after "main." or "patch.", for example "main.12.app.obb" becomes "12"
     * and then 12. A name the pattern does not match, such as "main.12" with nothing after the
     * digits, is left whole. It then fails to parse and yields 0.
     */
    private static int getExpansionFileVersion(String fileName) {
        String version = Pattern
                .compile("((main)|(patch))\\.([0-9]+)\\..*")
                .matcher(fileName)
                .replaceAll("$4");
        int ver = 0;

        try {
            ver = Integer.parseInt(version);
        } catch (NumberFormatException e) {
        }

        return version != null && version.length() != 0 ? ver : 0;
    }

    /**
     * Deletes files in the expansion dir that share the text before the first dot and have a lower
     * version. For main.5.x.obb, main.4.x.obb is deleted and main.5.x.obb is kept, while
     * same-prefix files whose version can't be read count as 0 and are deleted too. A name without
     * a dot, a null context or a null listing throws, and the error is caught and logged.
     */
    static void deleteOldVersion(String fileName) {
        try {
            final String type = fileName.substring(0, fileName.indexOf("."));
            final int version = getExpansionFileVersion(fileName);

            File dir = new File(getExpansionFilesDir());
            if(!dir.exists()) return;

            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The prefix test is startsWith, so "main" also matches any other name that
                    // begins with that text.
                    return name.startsWith(type);
                }
            });

            for (File file : files) {
                if (getExpansionFileVersion(file.getName()) < version) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Utils.logWarn("deleteOldversion error");
        }
    }
}
