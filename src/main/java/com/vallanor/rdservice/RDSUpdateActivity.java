/*
 * Shows an update dialog naming serverVersion: Update opens the store listing, and Later or back
 * closes it. The dialog is first shown from onPermissionsGranted, which reads the two extras and
 * then sets launched; onCreate shows it only when launched is already true. updateDialog and
 * dialogShowing track the open dialog, so onConfigurationChanged can dismiss it and build it
 * again. When forceUpdate is "1", only Update remains.
 */
package com.vallanor.rdservice;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.Locale;

import app.device.DeviceManager;
import app.logging.ErrorLogger;
import app.permission.BasePermissionActivity;
import dialog.UpdateDialog;

public class RDSUpdateActivity extends BasePermissionActivity {
    /**
     * Set after the permission grant has tried to show the dialog; it gates both onCreate and
     * rebuilds on configuration change.
     */
    public boolean launched = false;
    public UpdateDialog updateDialog;
    public DeviceManager prefs;
    /**
     * These defaults are replaced by the intent extras, and getStringExtra returns null when an
     * extra is missing.
     */
    public String forceUpdate = "0", serverVersion = "1.0.0";
    /**
     * Set when the dialog is shown and cleared by every exit and by a failed build; rebuilds
     * happen only while it is true.
     */
    public boolean dialogShowing = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (launched)
                if (dialogShowing && updateDialog != null) {
                    updateDialog.dismiss();
                    updateDialog = null;
                    dialogShowing = false;
                    showUpdateDialog();
                }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            if (launched) {
                prefs = new DeviceManager(this);
                forceUpdate = getIntent().getStringExtra("rdsIsForceUpdate");
                serverVersion = getIntent().getStringExtra("rdsServerVersion");
                showUpdateDialog();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        try {
            prefs = new DeviceManager(this);
            forceUpdate = getIntent().getStringExtra("rdsIsForceUpdate");
            serverVersion = getIntent().getStringExtra("rdsServerVersion");
            showUpdateDialog();
        } catch (Exception ignored) {
        }
        // Set even if showing failed; in that case dialogShowing is false, so a configuration
        // change rebuilds nothing.
        launched = true;
    }

    public final void showUpdateDialog() {
        try {
            dialogShowing = true;
            updateDialog = new UpdateDialog(this);
            updateDialog.show();
            updateDialog.titleText.setText(getResources().getString(R.string.app_name));
            // Example: serverVersion "2.1.0" gives "Update 2.1.0 is available to download…"; a
            // missing extra prints "null" in its place.
            updateDialog.descText.setText(String.format(Locale.getDefault(),
                    "Update %s is available to download. Downloading the latest update you will get the latest features and improvements.", serverVersion));

            // forceUpdate "1" hides Later and blocks back, so only Update remains. A null
            // forceUpdate counts as not forced.
            if ("1".equals(forceUpdate)) {
                updateDialog.cancelButton.setVisibility(View.GONE);
            }
            updateDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (updateDialog != null)
                            updateDialog.dismiss();
                        updateDialog = null;
                        dialogShowing = false;
                        finish();
                    } catch (Exception ignored) {
                    }
                }
            });
            updateDialog.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        try {
                            // The market URI needs a store app; without one the exception is
                            // ignored and the activity still closes below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vallanor.rdservice")));
                        } catch (ActivityNotFoundException ignored) {
                        }
                        try {
                            // The activity finishes after Update, so no empty screen stays behind
                            // the store page.
                            dialogShowing = false;
                            if (updateDialog != null)
                                updateDialog.dismiss();
                            updateDialog = null;
                            finish();
                        } catch (Exception ignored) {
                        }
                    } finally {
                    }
                }
            });
            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    try {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // When the update is forced, back is consumed and ignored; returning
                            // true for every key keeps all keys from the dialog's default
                            // handling.
                            if (!"1".equals(forceUpdate)) {
                                dialogShowing = false;
                                if (updateDialog != null)
                                    updateDialog.dismiss();
                                updateDialog = null;
                                finish();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            dialogShowing = false;
            // The error goes to ErrorLogger with a tag; the activity stays open without a dialog.
            ErrorLogger.log(e, new StringBuilder("UpdateActivity.showUpdateDialog.Error :: "), prefs);
        }
    }
}
