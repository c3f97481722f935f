/*
 * Acts as a headless host that reads the launching intent's action and either starts a
 * RegisterDeviceTask and finishes, shows one of the dialogs, or waits for a permission grant. mode
 * records which dialog is up, and finishOnDismiss marks that it is still open, so
 * onConfigurationChanged can dismiss and rebuild it for the new configuration. Each dialog exit,
 * by button or back key, clears finishOnDismiss before dismissing and then finishes the activity,
 * so a later rotation never recreates a closed dialog.
 */
package com.vallanor.rdservice;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import app.device.DeviceManager;
import app.device.register.RegisterDeviceTask;
import app.permission.BasePermissionActivity;
import dialog.RegisterDialog;
import dialog.RegisterSuccessDialog;
import dialog.TimeSyncDialog;

public class DialogActivity extends BasePermissionActivity {

    public RegisterDialog confirmDialog;
    public RegisterSuccessDialog noticeDialog;
    public TimeSyncDialog infoDialog;
    /**
     * True only while a dialog is still open; every exit handler clears it first so
     * onConfigurationChanged skips the rebuild.
     */
    public boolean finishOnDismiss = false;
    /**
     * Chooses what onConfigurationChanged rebuilds: 1 confirm, 2 notice, 3 info; 5 makes the
     * activity wait for onPermissionsGranted to finish it; 0 means nothing to restore.
     */
    public int mode = 0;

    @Override
    public void onPermissionsGranted(int requestCode) {
        // Only the waiting mode ends here; in any other mode a grant leaves the activity as it is.
        if (mode == 5)
            finish();
    }

    @Override
    public void onDestroy() {
        // With both fields reset, onConfigurationChanged finds nothing to rebuild if it runs after
        // this point.
        finishOnDismiss = false;
        mode = 0;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Each case dismisses the old dialog and builds a new one so it is laid out for the
            // new configuration; the guard skips this when the dialog was already closed or never
            // created.
            switch (mode) {
                case 1:
                    try {
                        if (finishOnDismiss && confirmDialog != null) {
                            confirmDialog.dismiss();
                            showConfirmDialog();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case 2:
                    try {
                        if (finishOnDismiss && noticeDialog != null) {
                            noticeDialog.dismiss();
                            showNoticeDialog();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                // This case has no break and falls into default, which only breaks, so nothing
                // more runs.
                case 3:
                    try {
                        if (finishOnDismiss && infoDialog != null) {
                            infoDialog.dismiss();
                            showInfoDialog();
                        }
                    } catch (Exception ignored) {
                    }
                default:
                    break;
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so the title is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty full-screen layout gives the activity a content view, so only the dialogs are
        // seen.
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        try {
            DeviceManager prefs = new DeviceManager(this.getApplicationContext());
            // An empty stored token starts a token fetch before the action is handled.
            if (prefs.getFcmToken().equals(""))
                prefs.fetchFcmToken();
            // A null action makes the string switch throw, which the catch below turns into
            // finish().
            switch (getIntent().getAction()) {
                case "gjsNwM6GNlWCifwk6Jw3Sg==":
                    mode = 0;
                    // Registration starts only when the service is not yet started; either way the
                    // activity finishes at once. The task gets the application context, so it does
                    // not hold this activity after finish().
                    if (prefs.isServiceStarted())
                        finish();
                    else {
                        new RegisterDeviceTask(this.getApplicationContext(), "BNnpj5py/fbWZ9hApRRgaw==", true).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        finish();
                    }
                    break;
                // Same flow as the case above with a different first argument to the task, and
                // mode is left unchanged.
                case "cbIMg3b0ugU=":
                    if (prefs.isServiceStarted())
                        finish();
                    else {
                        new RegisterDeviceTask(this.getApplicationContext(), "903bZH1S42mMgxyNqs/hTA==", true).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        finish();
                    }
                    break;
                // mode and finishOnDismiss are set before the dialog is shown, so a rotation right
                // after can rebuild it.
                case "LVnxhR2LOoAi8qCtqxC3Y3aXqzabX9SX":
                    mode = 2;
                    finishOnDismiss = true;
                    showNoticeDialog();
                    break;
                case "C3Ldvz3T8bdpR74h3Brbog==":
                    mode = 3;
                    finishOnDismiss = true;
                    showInfoDialog();
                    break;
                // finishOnDismiss is set though no dialog is shown; onConfigurationChanged has no
                // case for 5, so nothing is rebuilt.
                case "CzCCxKRHWLod3ldLOr64lQ==":
                    // stays open until onPermissionsGranted finishes it
                    mode = 5;
                    finishOnDismiss = true;
                    break;
                default:
                    // Any unrecognized action closes the activity at once.
                    finish();
                    break;
            }
        } catch (Exception ignored) {
            // Any failure while reading the token or the action also finishes the activity, so the
            // empty host does not stay on screen.
            finish();
        }
    }

    /**
     * Shows a TimeSyncDialog whose OK button and back key lead to the same exit: clear
     * finishOnDismiss, dismiss, finish.
     */
    public final void showInfoDialog() {
        try {
            infoDialog = new TimeSyncDialog(this);
            infoDialog.show();
            infoDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishOnDismiss = false;
                    if (infoDialog != null) {
                        infoDialog.dismiss();
                    }
                    finish();
                }
            });
            infoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finishOnDismiss = false;
                        if (infoDialog != null) {
                            infoDialog.dismiss();
                        }
                        finish();
                    }
                    // Returning true for every key means the dialog consumes all keys; only back
                    // closes it and the rest do nothing.
                    return true;
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * OK starts registration on the thread pool and closes; Cancel and back close without
     * registering.
     */
    public final void showConfirmDialog() {
        try {
            confirmDialog = new RegisterDialog(this);
            confirmDialog.show();
            confirmDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Started before finish() with the application context, so the task runs
                        // on after the activity is gone.
                        new RegisterDeviceTask(DialogActivity.this.getApplicationContext(), "903bZH1S42mMgxyNqs/hTA==", true).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        finishOnDismiss = false;
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        finish();
                    } catch (Exception ignored) {
                    }
                }
            });
            confirmDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        finishOnDismiss = false;
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        finish();
                    } catch (Exception ignored) {
                    }
                }
            });
            confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finishOnDismiss = false;
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        finish();
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows a RegisterSuccessDialog with a single OK; OK and back both close it and finish.
     */
    public final void showNoticeDialog() {
        try {
            noticeDialog = new RegisterSuccessDialog(this);
            noticeDialog.show();
            noticeDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        finishOnDismiss = false;
                        if (noticeDialog != null)
                            noticeDialog.dismiss();
                        finish();
                    } catch (Exception ignored) {
                    }
                }
            });
            noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finishOnDismiss = false;
                        if (noticeDialog != null) {
                            noticeDialog.dismiss();
                        }
                        finish();
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {

        }
    }
}
