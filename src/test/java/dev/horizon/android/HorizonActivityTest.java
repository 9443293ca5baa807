/*
 * Runs HorizonActivity and its static installApk helper under Robolectric to check three
 * behaviors. The package's launcher and TV launcher intents must name the same activity, which
 * resumes with a fullscreen theme whose entry name is HorizonGameTheme. Results of document-picker
 * requests must be logged under the HorizonEngine tag, but only for request codes 0x1006 and
 * 0x1005. installApk must start an installer view intent only when the APK file exists.
 */
package dev.horizon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HorizonActivityTest {
    @Test
    public void launchesWithGameTheme() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packages.getLaunchIntentForPackage("dev.horizon.android");
        // Both lookups must resolve to one component, so the activity declares both the launcher
        // and the leanback launcher categories.
        assertEquals(launch.getComponent(), packages.getLeanbackLaunchIntentForPackage("dev.horizon.android").getComponent());
        // setup() drives create, start, resume and visible, which is why isResumed holds on the
        // next check.
        HorizonActivity activity = Robolectric.buildActivity(HorizonActivity.class, launch).setup().get();
        assertEquals(launch.getComponent(), activity.getComponentName());
        assertTrue(activity.isResumed());
        // Reads the theme declared on this activity's own manifest entry; a value of 0 would make
        // getResourceEntryName throw instead of failing the comparison.
        int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
        assertEquals("HorizonGameTheme", activity.getResources().getResourceEntryName(theme));
        // Resolved against the activity's current theme; the default false makes a theme without
        // windowFullscreen fail.
        TypedArray window = activity.obtainStyledAttributes(new int[] {android.R.attr.windowFullscreen});
        assertTrue(window.getBoolean(0, false));
    }

    @Test
    public void pickerResultsReachNativeCode() {
        HorizonActivity activity = Robolectric.buildActivity(HorizonActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(tree, 0x1006);
        // RESULT_OK is -1, so this result is expected to log as "result=-1" with the picked URI.
        shadow.receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/tree")));
        Intent file = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        activity.startActivityForResult(file, 0x1005);
        // A cancelled result with null data is expected to log as "result=0 uri=none".
        shadow.receiveResult(file, Activity.RESULT_CANCELED, null);
        Intent other = new Intent(Intent.ACTION_GET_CONTENT);
        // Request code 7 is not a picker code, so its result must add no log line; the list below
        // therefore holds exactly two entries, in arrival order.
        activity.startActivityForResult(other, 7);
        shadow.receiveResult(other, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://other")));
        assertEquals(List.of(
            "document result request=0x1006 result=-1 uri=content://picked/tree",
            "document result request=0x1005 result=0 uri=none"),
            ShadowLog.getLogsForTag("HorizonEngine").stream().map(item -> item.msg).toList());
    }

    @Test
    public void installApkStartsInstallerForExistingFileOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "game.apk");
        // createNewFile returns false if the file already exists, so this also proves the test
        // starts from a fresh file.
        assertTrue(apk.createNewFile());
        HorizonActivity.installApk(app, new File(app.getFilesDir(), "missing.apk").getPath());
        // getNextStartedActivity consumes the queue, so the check after the second call sees only
        // what that call started.
        assertNull(shadowOf(app).getNextStartedActivity());
        HorizonActivity.installApk(app, apk.getPath());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The data is a plain file URI built from the path, not a content URI.
        assertEquals(Uri.fromFile(apk), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // NEW_TASK is required because the start comes from an Application context, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
