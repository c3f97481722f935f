/*
 * Base screen that checks runtime permissions when it is created, asks for any that are missing,
 * and hands control to the subclass through onPermissionsGranted once they are held. A static flag
 * marks a pending request and is cleared by the result callback. Denied results open a full-screen
 * dialog that leads to the app's system settings page. On Android O and later it also registers a
 * USB and boot broadcast receiver, which onDestroy unregisters.
 */
package app.permission;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vallanor.rdservice.R;
import com.vallanor.rdservice.receiver.ScannerReceiver;

import java.util.Arrays;

import app.device.DeviceManager;

public abstract class BasePermissionActivity extends AppCompatActivity {
    public SettingsDialog settingsDialog;
    public SparseIntArray textResources;
    /**
     * Static so it is shared across instances: it is set just before the system permission prompt
     * is requested and cleared when the result arrives.
     */
    public static boolean permissionRequested;
    public ScannerReceiver scannerReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // An instance created while a request is still pending finishes at once without asking
            // again.
            if(permissionRequested) {
                permissionRequested = false;
                finish();
                return;
            }
            textResources = new SparseIntArray();
            String[] permissions = DeviceManager.permissions;
            // Only the home screen asks for the full permission list
            if(!getLocalClassName().contains("Home"))
                permissions = Arrays.copyOf(DeviceManager.permissions, 2);
            try {
                textResources.put(20, R.string.runtime_permissions_txt);
                boolean allGranted = true;
                boolean rationale = false;
                // One denied permission is enough to request the whole set again, including those
                // already granted.
                for (String perm : permissions) {
                    if(ContextCompat.checkSelfPermission(BasePermissionActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }

                    if(!rationale) {
                        rationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(perm);
                    }
                }

                // Request code 20 is passed both here and to onPermissionsGranted, matching the
                // key stored in textResources above.
                if (!allGranted) {
                    permissionRequested = true;
                    ActivityCompat.requestPermissions(this, permissions, 20);
                } else {
                    onPermissionsGranted(20);
                }
            } catch (Exception ignored) {}

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerScannerReceiver();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Called with the request code when every checked permission is already granted at creation,
     * or when the first two results come back granted.
     */
    public abstract void onPermissionsGranted(int requestCode);

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (scannerReceiver != null) {
                    unregisterReceiver(scannerReceiver);
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // SettingsDialog sizes itself to the display when it is created, so a visible one is
            // rebuilt to fit the new screen dimensions.
            if (settingsDialog != null && settingsDialog.isShowing()) {
                settingsDialog.dismiss();
                showSettingsDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            permissionRequested = false;
            int sum = 0;
            // Granted is 0 and denied is -1, so a sum of 0 means the first two results are
            // granted. copyOf pads a shorter array with zeros, so {0} becomes {0, 0}, while {0,
            // -1, 0} sums to -1 and opens the dialog.
            for(int result : Arrays.copyOf(grantResults, 2)) {
                sum += result;
            }

            // The length check keeps an empty result, which the padding would turn into a zero
            // sum, from counting as granted.
            if (grantResults.length > 0 && sum == PackageManager.PERMISSION_GRANTED) {
                onPermissionsGranted(requestCode);
            } else {
                showSettingsDialog();
            }
        } catch (Exception ignored) {}
    }

    public void showSettingsDialog() {
        try {
            settingsDialog = new SettingsDialog(BasePermissionActivity.this);
            settingsDialog.setCancelable(false);
            settingsDialog.show();
            // The buttons are looked up in the dialog's onCreate, which show() triggers, so
            // listeners can only be attached after show().
            settingsDialog.okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent();
                        // Opens this package's system app-details page, where the user can grant
                        // the permissions by hand, then closes the activity.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        finish();
                    } catch (Exception ignored) {}
                }
            });
            settingsDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerScannerReceiver(){
        try {
            scannerReceiver = new ScannerReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.vallanor.rdservice.USB_PERMISSION");
            intentFilter.addAction("com.vallanor.mfs100.FIND_DEVICE");
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            intentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
            registerReceiver(scannerReceiver, intentFilter);
        } catch (Exception ignored) {}
    }
}
