/*
 * Walks through a game's whole use of the library in one run and prints each result. It sets the
 * licence callback, starts the check and reads the expansion data. It then asks for storage
 * permission and plays the system's part by granting it and sending the result. Last, it starts
 * the auto-close screen and shows that it closed.
 */
package com.telvinix.resourcesmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The calling game's part, under Robolectric: run with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // A bare Activity stands in for the game's screen.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // Set before start so that the refusal reaches this callback.
        ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback() {
            public void onSuccess() {
                System.out.println("licence check: allowed");
            }

            public void onError(int errorCode) {
                System.out.println("licence check: refused, code " + errorCode);
            }
        });
        // The licensing stub refuses any key, so this prints a refusal, then 0 files and a null
        // main file name.
        ApkExpansionFiles.start(game, "the game's base64 public key");
        System.out.println("expansion files: " + ApkExpansionFiles.getExpansionFilesCount());
        System.out.println("main file name: "
                + ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX));
        System.out.println("expansion folder: " + ApkExpansionFiles.getExpansionFilesDir());

        // Utils starts RequestPermissionsActivity from the game; the lambda receives the outcome.
        Utils.requestPermissions(game, granted -> System.out.println("storage permission granted: " + granted));
        // Robolectric only records the start, so the screen is built from the recorded Intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        RequestPermissionsActivity screen =
                Robolectric.buildActivity(RequestPermissionsActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Granting in the shadow application lets the later permission check see both permissions.
        shadowOf(game.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric shows no system dialog, so the result is handed to the screen directly.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        System.out.println("writeExternalStorageGranted: " + Utils.writeExternalStorageGranted(game));

        // create() alone is enough below, because AutoCloseActivity finishes inside onCreate.
        Utils.runAutoCloseActivity(game);
        started = shadowOf(game).getNextStartedActivity();
        System.out.println("auto-close screen closed itself: "
                + Robolectric.buildActivity(AutoCloseActivity.class, started).create().get().isFinishing());
    }
}
