/*
 * Robolectric tests that start AppActivity through a fresh ActivityController and check, through
 * shadows, its window setup, its static helpers and the activities it starts. The helpers cover
 * the unique identifier, storage and download paths, the error dialog, the storage permission
 * counter and APK install intents. Setup pauses the shadow Choreographer, so display frames
 * advance only when nextFrame idles the main looper by one frame delay. The frame tests read the
 * GL thread behind the content view, whose counter rises once per requestRender, starting with the
 * one that ChoreographerGLSurfaceView.onResume makes.
 */
package org.lorbetix.earth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import java.io.File;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.cocos2dx.lib.ChoreographerGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * The permission requestPermissions is expected to ask for, under request code 112.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Built before each test but not yet created, so a test can change the activity's shadow, such
     * as its task-root state, before start runs the lifecycle.
     */
    private ActivityController<AppActivity> controller;

    @Before
    public void pauseChoreographer() {
        // The default choreographer re-posts its frames without end whenever the main looper idles.
        ShadowChoreographer.setPaused(true);
        // Matches the 16 ms that nextFrame idles, so one nextFrame call moves the clock by one
        // frame delay and runs the frame callbacks then due.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Only constructs the activity; create, start and resume wait until start is called.
        controller = Robolectric.buildActivity(AppActivity.class);
    }

    private AppActivity start() {
        // setup runs create, start, postCreate, resume and visible, so the GL view has already
        // been resumed and has rendered its first frame when this returns.
        return controller.setup().get();
    }

    private static void nextFrame() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startsAsTaskRoot() {
        AppActivity activity = start();
        // The activity must be the static context that Cocos2dxActivity.onCreate stores.
        assertEquals(activity, Cocos2dxActivity.getContext());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the hide-navigation bit is compared, so other flags set with it, such as immersive
        // sticky, don't fail the test.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void startedOutsideTaskRootLeavesCutoutMode() {
        // Set before start, because the cutout mode is fixed while the activity is created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        AppActivity activity = start();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void uniqueIdentifierIsAndroidId() {
        AppActivity activity = start();
        // Written after start, so the test relies on ANDROID_ID being read when
        // getUniqueIdentifier is called.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", AppActivity.getUniqueIdentifier());
    }

    @Test
    public void uniqueIdentifierFallsBackToTelephonyUnlessDenied() {
        AppActivity activity = start();
        // An empty ANDROID_ID is what sends the lookup on to the telephony values.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String device = "356938035643809";
        String serial = "polygenelubricants"; // its hash is negative
        // The device hash fills the high 32 bits and the serial hash the low 32. If a negative
        // serial hash were sign-extended to a long before joining, its upper 32 one-bits would
        // overwrite the device half, so this guard makes sure the test covers that case.
        assertTrue(serial.hashCode() < 0);
        shadowOf(tm).setDeviceId(device);
        shadowOf(tm).setSimSerialNumber(serial);
        // The permission that lets the telephony device id and SIM serial be read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        long bits = UUID.fromString(AppActivity.getUniqueIdentifier()).getLeastSignificantBits();
        assertEquals(device.hashCode(), (int) (bits >>> 32));
        assertEquals(serial.hashCode(), (int) bits);

        // With the phone-state permission withdrawn and ANDROID_ID still empty, the result is the
        // empty string rather than an exception.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("", AppActivity.getUniqueIdentifier());
    }

    @Test
    public void storagePathIsExternalOnlyWhenMountedWithMoreSpace() throws Exception {
        AppActivity activity = start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Internal storage that can't be reached has no free space.
        File data = activity.getDataDir();
        // The tree is removed first because createNewFile returns false on an existing path, which
        // the next assert would catch.
        deleteAll(data);
        assertTrue(data.createNewFile());
        // Unmounted external storage and an unusable data directory give the empty string.
        assertEquals("", AppActivity.getDefaultStoragePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once external storage is mounted, it has more room than the zero-space data directory
        // and is chosen.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), AppActivity.getDefaultStoragePath());
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        // Runs after the children are gone because File.delete fails on a non-empty directory; its
        // result is ignored.
        file.delete();
    }

    @Test
    public void downloadsPathIsPublicDownloads() {
        start();
        File downloads = new File(AppActivity.getDefaultDownloadsPath());
        // Only the last path part is checked, since the parent depends on Robolectric's
        // environment.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, downloads.getName());
    }

    @Test
    public void errorDialogShowsAndExitClearsFlag() {
        start();
        AppActivity.showErrorDialog("Network", "No connection");
        // The flag is set at once, before the dialog appears on a later frame.
        assertTrue(AppActivity.isShowErrorDialog());
        nextFrame(); // the window's first layout holds the queue until a frame comes

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network", shadowOf(dialog).getTitle().toString());
        assertEquals("No connection", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        nextFrame();
        // Pressing Exit and letting one frame pass clears the flag.
        assertFalse(AppActivity.isShowErrorDialog());

        // An error that comes as the activity finishes has no window to show in.
        AppActivity.showErrorDialog("Network", "Lost");
        controller.get().finish();
        nextFrame();
        // No new dialog is created for the second error, and the flag still ends false.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(AppActivity.isShowErrorDialog());
    }

    @Test
    public void permissionRequestFollowsTheResult() {
        AppActivity activity = start();
        AppActivity.requestPermissions();
        // Storage isn't granted yet, so the counter reads 1 and a system request is recorded.
        assertEquals(1, AppActivity.getRequestPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(7, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // A result with another request code is ignored.
        assertEquals(1, AppActivity.getRequestPermissions());
        activity.onRequestPermissionsResult(112, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Under code 112, granted moves the counter to 2 and denied to 3.
        assertEquals(2, AppActivity.getRequestPermissions());
        activity.onRequestPermissionsResult(112, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(3, AppActivity.getRequestPermissions());
        activity.onRequestPermissionsResult(112, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(112, new String[0], new int[0]);
        // After a denial, a later grant and an empty result leave it at 3.
        assertEquals(3, AppActivity.getRequestPermissions());
    }

    @Test
    public void permissionAlreadyGrantedIsGrant() {
        AppActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        AppActivity.requestPermissions();
        // Already granted goes straight to 2, the same value as a granted result, with no system
        // request.
        assertEquals(2, AppActivity.getRequestPermissions());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void setupApkStartsInstallThroughFileProvider() {
        AppActivity activity = start();
        // Lets startSetupApk go straight to the install intent instead of the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(AppActivity.getDefaultDownloadsPath(), "earth.apk");
        // As on a device, the public Downloads folder lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath());

        assertTrue(AppActivity.startSetupApk(apk.getAbsolutePath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        // The APK is shared through a content URI under the app's provider authority, and the
        // intent grants read access to it.
        assertTrue(install.getData().toString().startsWith("content://org.lorbetix.earth.provider/"));
        assertTrue(install.getData().toString().endsWith("/earth.apk"));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A path at the filesystem root, outside the external storage set above, returns false and
        // starts nothing.
        assertFalse(AppActivity.startSetupApk("/earth.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setupApkAsksForInstallPermissionFirst() {
        AppActivity activity = start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission, the call returns false and opens the unknown-sources
        // settings for this package instead.
        assertFalse(AppActivity.startSetupApk(new File(activity.getFilesDir(), "earth.apk").getPath()));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.lorbetix.earth", settings.getDataString());
    }

    private static ChoreographerGLSurfaceView.GLThread glThread(AppActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view is the content view's first child, because Cocos2dxActivity.onCreate passes
        // it to setContentView.
        return ((ChoreographerGLSurfaceView) content.getChildAt(0)).getGLThread();
    }

    @Test
    public void rendersOneFramePerDisplayFrameWhileContinuous() {
        ChoreographerGLSurfaceView.GLThread thread = glThread(start());
        // The single frame so far comes from onResume's requestRender.
        assertEquals(1, thread.getFrameCount());
        for (int frame = 2; frame <= 4; frame++) {
            long[] vsync = new long[1];
            // A callback posted for the same frame records the vsync time, which must match the
            // time the GL thread stores for that frame.
            Choreographer.getInstance().postFrameCallback(time -> vsync[0] = time);
            nextFrame();
            assertEquals(frame, thread.getFrameCount());
            assertEquals(vsync[0], thread.getFrameTimeNanos());
        }

        thread.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        nextFrame();
        thread.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        nextFrame();
        nextFrame();
        // Once a frame passes in when-dirty mode, switching back to continuous does not bring
        // frames back on its own, so the count stays at 4.
        assertEquals(4, thread.getFrameCount());
    }

    @Test
    public void pausedActivityRendersNoFrames() {
        ChoreographerGLSurfaceView.GLThread thread = glThread(start());
        // Pausing runs the GL view's onPause, which stops ChoreographerRender, so later frames
        // never reach the thread.
        controller.pause();
        nextFrame();
        nextFrame();
        assertEquals(1, thread.getFrameCount());
    }
}
