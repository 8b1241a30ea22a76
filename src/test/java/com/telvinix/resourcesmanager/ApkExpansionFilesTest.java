/*
 * Checks ApkExpansionFiles under Robolectric, where the licensing stub always refuses: how the
 * refusal reaches callbacks, that licence data then stays empty, where the expansion folder lies
 * and which files deleteOldVersion removes. The class keeps static state across tests, so a
 * callback set in one test can hear a check that finished in an earlier one. Several tests call
 * start before reading its results.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.licensing.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkExpansionFilesTest {
    /**
     * The Robolectric application, whose package name com.telvinix.resourcesmanager appears in the
     * expected obb path.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what a callback hears: "success" or the error code. */
    static class Heard implements ApkExpansionFilesCallback {
        /**
         * Kept in arrival order, so a test can tell one report from two.
         */
        final List<String> calls = new ArrayList<>();

        public void onSuccess() {
            calls.add("success");
        }

        public void onError(int errorCode) {
            calls.add(String.valueOf(errorCode));
        }
    }

    /**
     * Two checks in a row each report NOT_LICENSED to their own callback, so the second call runs
     * its own check rather than leaving the new callback silent.
     */
    @Test
    public void checkLicenseReportsTheRefusalToItsCallbackAndChecksAgain() {
        Heard first = new Heard();
        ApkExpansionFiles.checkLicense(context, "key", first);
        assertEquals(Arrays.asList(String.valueOf(LicenseChecker.NOT_LICENSED)), first.calls);

        Heard second = new Heard();
        ApkExpansionFiles.checkLicense(context, "key", second);
        assertEquals(Arrays.asList(String.valueOf(LicenseChecker.NOT_LICENSED)), second.calls);
    }

    @Test
    public void startReportsToTheStoredCallbackAndSetCallbackReplaysTheRefusal() {
        Heard before = new Heard();
        ApkExpansionFiles.setCallback(before);
        before.calls.clear(); // a finished check of an earlier test is replayed at once
        ApkExpansionFiles.start(context, "key");
        // start reports to the callback stored by setCallback and takes none of its own; the code
        // heard, 2, is not the stub's NOT_LICENSED value of 1, so the value is not forwarded as
        // given.
        assertEquals(Arrays.asList("2"), before.calls);

        Heard after = new Heard();
        ApkExpansionFiles.setCallback(after);
        // A callback set after the check has ended hears the stored outcome at once, here -1, a
        // different value from the 2 that start reported.
        assertEquals(Arrays.asList("-1"), after.calls);
    }

    @Test
    public void expansionDataStaysHiddenAfterARefusal() {
        ApkExpansionFiles.start(context, "key");
        // The stub's policy holds no files, so the count is 0 and both lookups give null.
        assertEquals(0, ApkExpansionFiles.getExpansionFilesCount());
        assertNull(ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX));
        assertNull(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.PATCH_FILE_URL_INDEX));
    }

    @Test
    public void expansionAndFilesFolders() {
        String obb = Environment.getExternalStorageDirectory() + "/Android/obb/com.telvinix.resourcesmanager/";
        // The context form builds the path from external storage and the package name, ending in a
        // slash, and also creates the folder, as the next line shows.
        assertEquals(obb, ApkExpansionFiles.getExpansionFilesDir(context));
        assertTrue(new File(obb).isDirectory());

        ApkExpansionFiles.start(context, "key");
        // After start, the no-argument form gives the same path.
        assertEquals(obb, ApkExpansionFiles.getExpansionFilesDir());
        // getExternalFilesDir gives the app's external files folder as an absolute path string.
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(),
                ApkExpansionFiles.getExternalFilesDir(context));
    }

    @Test
    public void deleteOldVersionDeletesOnlyOlderFilesOfTheSameType() throws Exception {
        ApkExpansionFiles.start(context, "key");
        File dir = new File(ApkExpansionFiles.getExpansionFilesDir());
        // Older and unversioned main files, the one to keep, and two patch files of other
        // versions.
        String[] names = {"main.10.p.obb", "main.11.p.obb", "main.12.p.obb", "main.obb", "patch.9.p.obb", "patch.13.p.obb"};
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }

        // A name without a dot deletes nothing: all six files stay.
        ApkExpansionFiles.deleteOldVersion("nodot");
        assertEquals(names.length, dir.list().length);

        // Keeping main.12 removes main.10, main.11 and the unversioned main.obb, while both patch
        // files survive whatever their version, so only main files are touched.
        ApkExpansionFiles.deleteOldVersion("main.12.p.obb");
        String[] left = dir.list();
        // Sorted as strings, patch.13 comes before patch.9 because '1' precedes '9'.
        Arrays.sort(left);
        assertEquals(Arrays.asList("main.12.p.obb", "patch.13.p.obb", "patch.9.p.obb"), Arrays.asList(left));
        assertFalse(new File(dir, "main.obb").exists());
    }
}
