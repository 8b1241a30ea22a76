/*
 * Shared static helpers for the package: recursive file deletion, free-space lookup, a storage
 * directory fallback, tagged logging, and storage permission checks. The permission request
 * launches RequestPermissionsActivity, which reports back through a callback.
 */
package com.telvinix.resourcesmanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;

final class Utils {
    private static final String TAG = "TelvinixResourceManager";
    private static final int CONNECT_TIMEOUT = 600;
    private static final int READ_TIMEOUT = 6000;

    private Utils() {
    }

    /**
     * Works depth-first: children go first, so each directory is empty by the time it is removed.
     * A directory that is still non-empty after its children are processed is left in place.
     */
    static void delete(File target) {
        if (target.isDirectory()) {
            if (target.list().length == 0) {
                target.delete();
            } else {
                for (String name : target.list()) {
                    delete(new File(target, name));
                }

                if (target.list().length == 0) {
                    target.delete();
                }
            }
        } else {
            target.delete();
        }
    }

    /**
     * The cast comes before the multiply so the byte count cannot overflow int. For example,
     * 1,000,000 free blocks of 4096 bytes give 4,096,000,000, which is beyond the int range.
     */
    static double getAvailableMemory(String path) {
        StatFs stat = new StatFs(path);
        return (double)stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Same fallback as ApkExpansionFiles.getExternalFilesDir, but it returns the File itself,
     * which may be null instead of an empty string.
     */
    static File getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if(dir == null) {
            dir = context.getFilesDir();
        }

        return dir;
    }

    static void logError(String msg) {
        Log.e(TAG, msg);
    }

    static void logError(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    public static void runAutoCloseActivity(Context context){
        Intent intent = new Intent(context, AutoCloseActivity.class);
        context.startActivity(intent);
    }

    /**
     * Check if write external storage is Granted
     * Returns true if API < 23
     */
    public static boolean writeExternalStorageGranted(Context context) {
        // Runtime permissions began at API 23 (M), so older versions count as granted. From M on,
        // both read and write must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        );
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

   public static void requestPermissions(Context context, RequestPermissionsCallback callback) {

        // The callback is stored statically before launch because the activity reads it from that
        // field when results arrive.
        RequestPermissionsActivity.callback = callback;
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        context.startActivity(intent);
    }

    interface DeleteFilter {
        boolean check(String name);
    }

}
