/*
 * Extends the Cocos2dx activity with static helpers that read a device identifier and storage
 * paths, start an APK install and track one storage permission request. appActivity and its
 * AppHandler are set in onCreate only for the task-root instance, and showErrorDialog posts
 * through that handler, so it needs that onCreate to have run first. The permission state goes
 * from None to Send in requestPermissions and to Grant or Denied in onRequestPermissionsResult;
 * getRequestPermissions reports it as a number from 0 to 3.
 */
package org.lorbetix.earth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private static StateRequestsPermissions _requestsPermissions = StateRequestsPermissions.None;
    /**
     * Set true before an error dialog is posted; cleared when its button is pressed or no dialog
     * can be shown.
     */
    private static boolean _showErrorDialog = false;
    private static AppActivity appActivity = null;
    /**
     * Request code matched in onRequestPermissionsResult, so results for other requests leave the
     * permission state untouched.
     */
    private static final int REQUEST = 112; 

    private AppHandler mAppHandler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // Only a task-root instance sets the static activity and its handler; a non-root instance
        // leaves them unchanged.
        if (isTaskRoot()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                getWindow().setAttributes(lp);
            }            
            appActivity = this;
            mAppHandler = new AppHandler(this);
        } else {
            return;
        }
    }

    public static String getUniqueIdentifier() {
        String uuid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to telephony values only when ANDROID_ID is null or empty.
		if (uuid == null || uuid.length() == 0) {
			try {
				final TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

				final String tmDevice, tmSerial;
				// String concatenation turns a null return into the text "null", so hashCode below
				// never meets null.
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();

				// The device hash fills the upper 32 bits and the SIM serial hash the lower 32,
				// masked so its sign doesn't spread; e.g. hashes 1 and -1 give 0x1ffffffff,
				// printed as 00000000-0000-0000-0000-0001ffffffff.
				UUID deviceUuid = new UUID(0, ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
				uuid = deviceUuid.toString();
            } catch (SecurityException e) {
            }
        }

        return uuid;
    }

    public static String getDefaultStoragePath() {
		// The external files directory wins only when external storage is mounted and has strictly
		// more free space than the internal files directory; otherwise the empty string is
		// returned.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            long internalSpace = new File(getContext().getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
            long externSpace = new File(getContext().getExternalFilesDir(null).getAbsoluteFile().toString()).getFreeSpace();
            
            if (externSpace > internalSpace) {
                return getContext().getExternalFilesDir(null).getAbsolutePath();
            }
		}

        return "";
    }

    public static void showErrorDialog(String title, String message) {
        _showErrorDialog = true;
        // Requires appActivity from a task-root onCreate; the dialog appears later, on the thread
        // the handler was created on.
        Message msg = new Message();
        msg.what = AppHandler.HANDLER_SHOW_ERROR_DIALOG;
        msg.obj = new AppHandler.DialogMessage(title, message);
        appActivity.mAppHandler.sendMessage(msg);
    }

    
    public static boolean isShowErrorDialog() {
        return _showErrorDialog;
    }

    public static void setShowErrorDialog(boolean value) {
        _showErrorDialog = value;
    }

    public static boolean startSetupApk(String apkPath) {
        try {
            Context appContext = getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and newer, without install permission the settings page for this
                // package is opened and false returned, so the caller must try again once it is
                // allowed.
                boolean canInstall = appContext.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    permissionIntent.setData(Uri.parse(String.format("package:%s", appContext.getPackageName())));
                    permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(permissionIntent);
                    return false;
                }
            }

            File apk = new File(apkPath);
            Intent appInstallIntent = null;

            // From Android N a file URI can't be passed to another app, so the APK goes through
            // the FileProvider authority with a read grant; older versions use a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                appInstallIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
                Uri fileUri = FileProvider.getUriForFile(appContext,
                        "org.lorbetix.earth.provider", apk);

                appInstallIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                appInstallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                appInstallIntent = new Intent(Intent.ACTION_VIEW);
                appInstallIntent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                appInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            appContext.startActivity(appInstallIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getDefaultDownloadsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static int getRequestPermissions() {

        // Maps None, Send, Grant, Denied to 0, 1, 2, 3.
        if (_requestsPermissions == StateRequestsPermissions.None) {
            return 0;
        } else if (_requestsPermissions == StateRequestsPermissions.Send) {
            return 1;
        } else if (_requestsPermissions == StateRequestsPermissions.Grant) {
            return 2;
        } else if (_requestsPermissions == StateRequestsPermissions.Denied) {
            return 3;
        }

        return 0;
    }

    public static void requestPermissions() {

        // Below Android M permissions are granted at install, so the state becomes Grant at once;
        // Send means the system prompt is open and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS_STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (!hasPermissions(getContext(), PERMISSIONS_STORAGE)) {
                ActivityCompat.requestPermissions((Activity) getContext(), PERMISSIONS_STORAGE, REQUEST);
                _requestsPermissions = StateRequestsPermissions.Send;
            } else {
                _requestsPermissions = StateRequestsPermissions.Grant;
            }
        } else {
            _requestsPermissions = StateRequestsPermissions.Grant;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST) {
            // An empty result array, as when the request is interrupted, counts as Denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _requestsPermissions = StateRequestsPermissions.Grant;
            } else {
                _requestsPermissions = StateRequestsPermissions.Denied;
            }
        }
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        // Reports true without checking below Android M or when either argument is null; otherwise
        // every permission must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    enum StateRequestsPermissions {
        None,
        Send,
        Grant,
        Denied
    }
}
