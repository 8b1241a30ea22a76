/*
 * Shows the storage permission request, reports the outcome to the static callback that
 * Utils.requestPermissions sets, then closes. If an earlier denial was stored in shared
 * preferences, it opens the app's system settings page instead. When the user comes back, it
 * reports whether both storage permissions are now granted. Each denied result rewrites the stored
 * flag.
 */
package com.telvinix.resourcesmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class RequestPermissionsActivity extends Activity {
    /**
     * Static, so a caller can set it before the activity starts. It is read on each result and
     * never cleared here.
     */
    static RequestPermissionsCallback callback;

    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Result code that onRequestPermissionsResult checks. Any other code skips the denial scan, so
     * the reported value depends only on whether results are empty.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 7377;
    private static final int REQUEST_PERMISSION_SETTING = 1;

    private static final String REQUEST_SETTINGS = "request_settings";
    private static final String REQUEST_DENIED = "request_denied";

    /**
     * Set on the first pause, for example when the settings screen covers this activity, so that
     * the next resume reports and finishes.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = grantResults.length > 0; // empty when the request was cancelled

        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // shouldShowRequestPermissionRationale returns false after the user has chosen
                    // not to be asked again. In that case the flag becomes true and the next
                    // request goes to settings, while a plain denial stores false. With several
                    // denied permissions, the last one sets the flag.
                    setRequestDenied(!shouldShowRequestPermissionRationale(permission));
                    granted = false;
                }
            }
        }

        if (callback != null) {
            callback.onRequestPermissionsResult(granted);
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause reports here, so the first resume after onCreate is
        // skipped. The result is read fresh from the current grants.
        if (isPaused) {
            if (callback != null) {
                callback.onRequestPermissionsResult(
                        Utils.writeExternalStorageGranted(this)
                );
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * The system stops showing the dialog once the user has blocked it, which is why a stored
     * denial routes to the settings screen.
     */
    private void requestPermissions() {
        if (isRequestDenied()) {
            openSettings();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE_PERMISSION);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // The activity result is not handled. The report comes from onResume when the user
        // returns.
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    private boolean isRequestDenied() {
        SharedPreferences preference = getSharedPreferences(REQUEST_SETTINGS, MODE_PRIVATE);
        return preference.getBoolean(REQUEST_DENIED, false);
    }

    private void setRequestDenied(boolean requestDenied) {
        SharedPreferences sharedPreferences = getSharedPreferences(REQUEST_SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(REQUEST_DENIED, requestDenied);
        editor.apply();
    }
}
