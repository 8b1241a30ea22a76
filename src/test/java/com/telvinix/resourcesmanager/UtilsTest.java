/*
 * Checks Utils and RequestPermissionsActivity under Robolectric. It covers the permission screen's
 * request and what it reports for a grant, for a cancel, and for a denial followed by a visit to
 * Settings. It also covers the two-permission storage check, the auto-close screen, recursive
 * delete and free-space reading. Each test gets a fresh host activity and an empty heard list,
 * which records in order every boolean the permission callback receives.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<Boolean> heard = new ArrayList<>();
    /** The host's own screen, from which it calls Utils. */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Starts the permission screen through Utils, as the host does, and shows it. */
    private ActivityController<RequestPermissionsActivity> launchPermissionScreen() {
        // While this is on, Robolectric fails any start of an activity the manifest does not
        // declare, so this also proves RequestPermissionsActivity is declared.
        shadowApp.checkActivities(true);
        Utils.requestPermissions(host, heard::add);
        Intent started = shadowOf(host).getNextStartedActivity();
        // The started Intent names the screen class explicitly.
        assertEquals(RequestPermissionsActivity.class.getName(), started.getComponent().getClassName());
        shadowApp.checkActivities(false); // the system's permission and settings screens are not here
        // setup takes the screen through create, start and resume; by then it has made its request
        // or opened Settings.
        return Robolectric.buildActivity(RequestPermissionsActivity.class, started).setup();
    }

    @Test
    public void permissionScreenAsksAndReportsAGrant() {
        RequestPermissionsActivity activity = launchPermissionScreen().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen asks with request code 7377, for read before write.
        assertEquals(7377, request.requestCode);
        assertEquals(Arrays.asList(READ, WRITE), Arrays.asList(request.requestedPermissions));

        // Both granted: the callback hears true once and the screen closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelledRequestIsNotAGrant() {
        RequestPermissionsActivity activity = launchPermissionScreen().get();
        // Empty arrays, which Android sends when a request is interrupted, count as a refusal, and
        // the screen still closes.
        activity.onRequestPermissionsResult(7377, new String[0], new int[0]);
        assertEquals(Arrays.asList(false), heard);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterADenialWithoutRationaleTheNextLaunchOpensSettings() {
        RequestPermissionsActivity denied = launchPermissionScreen().get();
        // Both denied, and Robolectric gives no rationale to show, so the next launch treats the
        // denial as final.
        denied.onRequestPermissionsResult(7377, new String[]{READ, WRITE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(false), heard);
        assertTrue(denied.isFinishing());

        // The second, separate screen instance does not ask again but opens this app's details
        // page in Settings for a result, so the denial is remembered beyond the first instance;
        // nothing is reported yet.
        ActivityController<RequestPermissionsActivity> next = launchPermissionScreen();
        Intent settings = shadowOf(next.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "com.telvinix.resourcesmanager", null), settings.getData());
        assertEquals(Arrays.asList(false), heard);

        // The user grants in Settings; returning to the screen, seen as pause then resume, makes
        // it check again, report true and close.
        shadowApp.grantPermissions(READ, WRITE);
        next.pause().resume();
        assertEquals(Arrays.asList(false, true), heard);
        assertTrue(next.get().isFinishing());
    }

    @Test
    public void storageIsGrantedOnlyWithBothPermissions() {
        // Read alone is not enough; write must be granted too.
        shadowApp.grantPermissions(READ);
        assertFalse(Utils.writeExternalStorageGranted(app));
        shadowApp.grantPermissions(WRITE);
        assertTrue(Utils.writeExternalStorageGranted(app));
    }

    @Test
    public void autoCloseScreenClosesItself() {
        // Proves AutoCloseActivity is declared, as in launchPermissionScreen.
        shadowApp.checkActivities(true);
        Utils.runAutoCloseActivity(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AutoCloseActivity.class.getName(), started.getComponent().getClassName());
        // Only create is run, and the screen is already finishing.
        assertTrue(Robolectric.buildActivity(AutoCloseActivity.class, started).create().get().isFinishing());
    }

    @Test
    public void deleteRemovesAWholeTreeAndLeavesItsSiblings() throws Exception {
        // A tree with files at two depths, plus a sibling that must survive.
        File root = Files.createTempDirectory("utils").toFile();
        File tree = new File(root, "tree/a/b");
        assertTrue(tree.mkdirs());
        assertTrue(new File(tree, "f").createNewFile());
        assertTrue(new File(root, "tree/g").createNewFile());
        File sibling = new File(root, "sibling");
        assertTrue(sibling.createNewFile());

        // Deleting tree removes its files, its subfolders and tree itself, leaving only the
        // sibling in root.
        Utils.delete(new File(root, "tree"));
        assertEquals(Arrays.asList("sibling"), Arrays.asList(root.list()));
    }

    @Test
    public void availableMemoryIsAvailableBlocksTimesBlockSize() {
        // Registers 1000 blocks in total, 300 free and 200 available to apps for this path.
        ShadowStatFs.registerStats("/data/x", 1000, 300, 200);
        // The result uses the 200 available blocks, not the 300 free ones, times the shadow's
        // block size, and must match exactly.
        assertEquals(200.0 * ShadowStatFs.BLOCK_SIZE, Utils.getAvailableMemory("/data/x"), 0);
    }
}
