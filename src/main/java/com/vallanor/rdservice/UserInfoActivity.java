/*
 * Gates and hosts a one-off form that collects a user's name, phone, email and application and
 * passes them to a registration task. onCreate builds an empty full-screen layout and requests an
 * FCM token fetch when the stored one is empty. It closes the task unless the launching intent
 * carries one exact action. On success it sets state to 2, stores a timestamp and shows the form
 * for the serialized UserInfo extra. OK validates the fields, copies them into that UserInfo,
 * starts RegisterUserTask and closes the screen, while Cancel only closes it.
 */
package com.vallanor.rdservice;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import app.device.DeviceManager;
import dialog.UserFormDialog;
import app.evdador.UserInfo;
import app.permission.BasePermissionActivity;
import app.device.register.RegisterUserTask;

import java.util.regex.Pattern;

public class UserInfoActivity extends BasePermissionActivity {

    public static final int defaultCode = 0;

    public UserFormDialog userInfoDialog;
    public UserInfo userInfo;
    public DeviceManager preferences;
    /**
     * Lifecycle marker shared by the callbacks: 0 before setup and after destroy, 2 once the
     * action check passes; onConfigurationChanged acts only on 2 and onPermissionsGranted only on
     * 5, a value this class does not assign.
     */
    public int state = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        try {
            preferences = new DeviceManager(getApplicationContext());
            // A fetch is requested only when the stored token equals the empty string; if
            // getFcmToken returned null the comparison would throw and the catch below would close
            // the screen.
            if (preferences.getFcmToken().equals("")) {
                preferences.fetchFcmToken();
            }
            String action = getIntent().getAction();
            // Only the expected action may open this screen
            if (action == null || !action.equals("wM0dZnOtUaT3HMRWHqozuQ==")) {
                finishAndRemoveTask();
                return;
            }
            // Reached only after the action check, so a missing or different action leaves state
            // at 0 and no form is shown.
            state = 2;
        } catch (Exception e) {
            // Any failure while building preferences or reading the intent also closes the task
            // before a form appears.
            finishAndRemoveTask();
            return;
        }
        try {
            userInfo = (UserInfo) getIntent().getSerializableExtra("USERINFO");
            if (userInfo != null) {
                // Stored before the form is shown, so the saved time is taken when the form opens,
                // not when it is submitted.
                preferences.managementPrefs.edit().putString("REQUITS", preferences.formatDate("yyyy-MM-dd'T'HH:mm:ss")).apply();
                showUserInfoDialog();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (state == 2) {
                // Reads the extra again and builds a fresh dialog that replaces the userInfoDialog
                // reference, so each configuration change while state is 2 creates another form.
                userInfo = (UserInfo) getIntent().getSerializableExtra("USERINFO");
                if (userInfo != null) showUserInfoDialog();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        state = 0;
        super.onDestroy();
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        if (state == 5) finishAndRemoveTask();
    }

    /**
     * Shows the user details form and submits the entered details.
     */
    public final void showUserInfoDialog() {
        try {
            userInfoDialog = new UserFormDialog(UserInfoActivity.this);
            userInfoDialog.show();
            userInfoDialog.okButton.setOnClickListener(view -> {
                try {
                    String fullName = userInfoDialog.fullNameEdit.getText().toString().trim();
                    String phoneNumber = userInfoDialog.contactEdit.getText().toString().trim();
                    String emailId = userInfoDialog.emailEdit.getText().toString().trim();
                    String application = userInfoDialog.applicationEdit.getText().toString().trim();
                    // Checks run in order and stop at the first failure, so one field is flagged
                    // per tap; "J" fails the length check, while "Jo" or "O'Neil" passes.
                    if (fullName.length() < 2 || !fullName.matches("^[\\p{L} .'-]+$")) {
                        userInfoDialog.fullNameEdit.setError("please enter valid name");
                    } else if (Pattern.matches(".*[a-zA-Z].*", phoneNumber) || phoneNumber.length() < 6 || phoneNumber.length() > 13) {
                        userInfoDialog.contactEdit.setError("please enter valid phone number");
                    } else if (emailId.length() < 3 || !Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(emailId).matches()) {
                        userInfoDialog.emailEdit.setError("please enter valid email");
                    } else if (application.length() < 2) {
                        userInfoDialog.applicationEdit.setError("please enter valid application");
                    } else {
                        // Error markers set by earlier taps are cleared only here, once all four
                        // fields pass together.
                        userInfoDialog.fullNameEdit.setError(null);
                        userInfoDialog.contactEdit.setError(null);
                        userInfoDialog.emailEdit.setError(null);
                        userInfoDialog.applicationEdit.setError(null);
                        // Entered values are copied only when a UserInfo came with the intent; the
                        // task below is started either way.
                        if (userInfo != null) {
                            userInfo.AP = application;
                            userInfo.CN = phoneNumber;
                            userInfo.EM = emailId;
                            userInfo.UN = fullName;
                        }
                        // Runs on the thread pool so the UI thread is not blocked, and the screen
                        // finishes right after without waiting for the task's result.
                        new RegisterUserTask(getApplicationContext(), "7cBbNCt/Dms=", true, userInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        if (userInfoDialog != null) {
                            userInfoDialog.dismiss();
                        }
                        finishAndRemoveTask();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            userInfoDialog.cancelButton.setOnClickListener(v -> {
                try {
                    if (userInfoDialog != null) {
                        userInfoDialog.dismiss();
                    }
                    finishAndRemoveTask();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
