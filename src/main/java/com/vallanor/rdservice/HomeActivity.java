package com.vallanor.rdservice;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.rentevan.mfs100.FingerData;
import com.rentevan.mfs100.MFS100Event;
import com.rentevan.mfs100.mfs100api;
import com.vallanor.rdservice.sslservice.SecureService;
import com.vallanor.rdservice.sslservice.ServiceFusedLocation;

import app.permission.BasePermissionActivity;
import app.database.DatabaseHelper;
import app.device.CipherHelper;
import app.device.DeviceManager;
import app.device.LocationResultHandler;
import app.device.ServiceState;
import app.device.ToastUtil;
import app.device.NetworkUtil;
import app.device.register.RegisterDeviceTask;
import dialog.ExpireDialog;
import dialog.FcmDialog;
import dialog.ProgressDialog;
import dialog.RegisterDialog;
import dialog.RootDialog;
import home.BitmapShowTask;
import server.CallbackHolder;
import model.DeviceRecord;
import app.response.AppConfig;
import listener.StatusCallback;
import app.security.RootChecker;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends BasePermissionActivity implements View.OnClickListener, MFS100Event, RootChecker.Callback {

    public ImageView menuImage;

    public ImageView serviceImage;
    public TextView serviceText;

    public ImageView internetImage;
    public TextView internetText;

    public ImageView deviceStatusImage;
    public TextView deviceStatusText;

    public Button registerButton;
    public Button captureButton;
    public ImageView fingerImage;

    public TextView statusText;

    public TextView makeText;
    public TextView modelText;
    public TextView serialNoText;
    public TextView versionText;
    public TextView urlText;
    public TextView secureUrlText;
    public LinearLayout secureUrlLayout;

    public DeviceManager appState;

    public boolean ready = false;

    public static boolean isCapturing = false;

    public DatabaseHelper storage = null;
    public long deviceHandle = 0;
    public int deviceFd = 0;
    public DeviceRecord deviceRecord;
    public AppConfig appConfig;

    public ProgressDialog rootCheckDialog;
    public RootDialog resultDialog;
    public Dialog playServicesDialog;
    public RegisterDialog registerDialog;
    public ExpireDialog expireDialog;
    public FcmDialog blockedDialog;

    public ScheduledExecutorService scheduler = null;

    public boolean rootCheckShown = false;
    public boolean resultShown = false;
    public boolean playServicesShown = false;
    public boolean registerShown = false;
    public boolean expireShown = false;

    public int playStatus = 0;
    public int rootStatus = -1;
    public String rootMessage = "";
    public boolean managementReachable = false;

    @Override
    public void onResume() {

        super.onResume();
        try {
            if (ready) {
                if (urlText != null && secureUrlText != null) {
                    urlText.setText(String.format("http://127.0.0.1:%s", appState.getDiscoverStrPort()));
                    secureUrlText.setText(String.format("https://127.0.0.1:%s", appState.getDiscoverStrPort()));
                }
                if (blockedDialog != null && blockedDialog.isShowing()) {
                    blockedDialog.dismiss();
                }
                if (showDeactivatedIfNeeded()) {
                    stopService(new Intent(HomeActivity.this, SecureService.class));
                    return;
                }
                if (appState.getFcmToken().equals("")) {
                    appState.fetchFcmToken();
                }
                checkDeviceStatus();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initViews();
        try {
            if (ready) {
                if (!appState.isSecureServiceRunning()) {
                    if (!isDeactivated()) {
                        if (appState.getDeviceRootedStatus() == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(HomeActivity.this, SecureService.class));
                            } else {
                                startService(new Intent(HomeActivity.this, SecureService.class));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void initViews() {

        try {
            appState = new DeviceManager(HomeActivity.this);
            storage = new DatabaseHelper(HomeActivity.this);
            blockedDialog = new FcmDialog(HomeActivity.this);

            if (!appState.mmcPrefs.getBoolean("IsEncryptDB", false)) {
                appState.mmcPrefs.edit().putBoolean("IsEncryptDB", true).apply();
                storage.clearAllTables();
                appState.sendFindDeviceBroadcast();
            }

            menuImage = findViewById(R.id.imgMenu);

            serviceImage = findViewById(R.id.imgService);
            serviceText = findViewById(R.id.tvService);

            internetImage = findViewById(R.id.imgInternet);
            internetText = findViewById(R.id.tvInternet);

            deviceStatusImage = findViewById(R.id.imgDeviceStatus);
            deviceStatusText = findViewById(R.id.tvDeviceStatus);

            registerButton = findViewById(R.id.btnRegister);
            captureButton = findViewById(R.id.btnCapture);
            fingerImage = findViewById(R.id.imgFinger);

            statusText = findViewById(R.id.tvStatus);

            makeText = findViewById(R.id.tvMake);
            modelText = findViewById(R.id.tvModel);
            serialNoText = findViewById(R.id.tvSerialNo);
            versionText = findViewById(R.id.tvVersion);
            urlText = findViewById(R.id.tvUrl);
            secureUrlText = findViewById(R.id.tvSecureUrl);
            secureUrlLayout = findViewById(R.id.llSecureUrl);

            versionText.setText(String.format("Ver : %s", "1.0.4"));
            urlText.setText(String.format("http://127.0.0.1:%s", appState.getDiscoverStrPort()));
            secureUrlText.setText(String.format("https://127.0.0.1:%s", appState.getDiscoverStrPort()));

            menuImage.setOnClickListener(this);
            registerButton.setOnClickListener(this);
            captureButton.setOnClickListener(this);
            secureUrlLayout.setOnClickListener(this);

            appState.addPressFeedback(menuImage);
            appState.addPressFeedback(registerButton);
            appState.addPressFeedback(captureButton);

            setStatusSelected(true);
            setRegisterEnabled(false);

            // Refresh the displayed local URLs whenever the service reports a change
            CallbackHolder.statusCallback = new StatusCallback() {
                @Override
                public void onStatusChanged(String status) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                urlText.setText(String.format("http://127.0.0.1:%s", appState.getDiscoverStrPort()));
                                secureUrlText.setText(String.format("https://127.0.0.1:%s", appState.getDiscoverStrPort()));

                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            };
        } catch (Exception e) {
        }
    }

    public Runnable internetCheckTask = new Runnable() {
        @Override
        public void run() {
            try {

                if (!NetworkUtil.isNetworkAvailable(HomeActivity.this)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            internetImage.setImageResource(R.drawable.red_half);
                            internetText.setText(getString(R.string.internet_not_available));

                            serviceImage.setImageResource(R.drawable.red_half);
                            serviceText.setText(getString(R.string.server_not_reachable));

                        }
                    });
                } else {
                    try {
                        int[] responseCode = new int[1];
                        boolean internetAvailable = (appState.callMfsService("https://www.google.co.in", 10000, responseCode, null) == 0 && responseCode[0] == 200);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (internetAvailable) {
                                    internetImage.setImageResource(R.drawable.green_half);
                                    internetText.setText(getString(R.string.internet_available));
                                } else {
                                    internetImage.setImageResource(R.drawable.yellow_half);
                                    internetText.setText(getString(R.string.internet_not_available));

                                    serviceImage.setImageResource(R.drawable.yellow_half);
                                    serviceText.setText(getString(R.string.server_not_reachable));
                                }
                            }
                        });
                    } catch (Exception e) {
                        appState.writeErrorLog("SayHello.ReqServer.Error :: " + e.toString());
                    }
                }
            } catch (Exception e) {
                appState.writeErrorLog("InterConnectivity.Error :: " + e.toString());
            }
        }
    };

    public Runnable serverCheckTask = new Runnable() {

        @Override
        public void run() {

            try {
                CipherHelper cipher = new CipherHelper();
                String baseUrl = cipher.decrypt(appState.getEnvironmentKey());
                String methodName = cipher.decrypt("");
                String requestUrl = baseUrl + methodName;
                String[] strServiceDataResponse = new String[]{""};
                appState.sendServiceRequest(false, null, null, requestUrl, null, 30000, strServiceDataResponse, 10000);
                appState.writeErrorLog("SayHello.Res :: " + strServiceDataResponse[0]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (strServiceDataResponse[0].contains("True")) {
                            serviceImage.setImageResource(R.drawable.green_half);
                            serviceText.setText(getString(R.string.server_reachable));
                            managementReachable = true;
                        } else {
                            serviceImage.setImageResource(R.drawable.red_half);
                            serviceText.setText(getString(R.string.server_not_reachable));
                            managementReachable = false;
                        }
                    }
                });
            } catch (Exception e) {
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("chain validation failed")) {
                    ToastUtil.makeText(getApplicationContext(), "Please sync date time", Toast.LENGTH_SHORT).show();
                }
                appState.writeErrorLog("SayHello.Req.Error :: " + e.toString());
            }
        }
    };

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            appState.writeErrorLog("HomeActivity.startActivityForResult.Error :: " + e.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("RESTART")) {
            finishAndRemoveTask();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                playStatus = savedInstanceState.getInt("PLAY_STATUS", 0);
                managementReachable = savedInstanceState.getBoolean("MANAGEMENT_REACHABLE", false);
                rootStatus = savedInstanceState.getInt("ROOT_STATUS");
                rootMessage = savedInstanceState.getString("ROOT_MSG");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("PLAY_STATUS", playStatus);
            outState.putInt("ROOT_STATUS", rootStatus);
            outState.putString("ROOT_MSG", rootMessage);
            outState.putBoolean("MANAGEMENT_REACHABLE", managementReachable);
            super.onSaveInstanceState(outState);
        } catch (Exception ignored) {
        }
    }

    public final void showPlayServicesDialog() {
        try {
            playServicesShown = true;
            playServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(HomeActivity.this, playStatus, 101);
            playServicesDialog.show();
            playServicesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        playServicesShown = false;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public final void showRootCheckDialog() {
        try {
            rootCheckShown = true;
            rootCheckDialog = new ProgressDialog(HomeActivity.this);
            rootCheckDialog.show();
            rootCheckDialog.messageText.setText(getString(R.string.root_checking));
        } catch (Exception ignored) {
        }
    }

    public final void dismissRootDialog() {
        try {
            if (rootCheckDialog != null) {
                rootCheckDialog.dismiss();
                rootCheckShown = false;
                rootCheckDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    public final void showResultDialog() {
        try {
            if (rootStatus == 0) {
                return;
            }
            resultShown = true;
            resultDialog = new RootDialog(HomeActivity.this);
            resultDialog.show();
            resultDialog.descText.setText(rootMessage);
            if (rootStatus == 0) {
                resultDialog.statusImage.setImageResource(R.drawable.success);
            } else {
                resultDialog.statusImage.setImageResource(R.drawable.fail);
            }
            resultDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resultDialog != null) {
                        resultDialog.dismiss();
                    }
                    resultShown = false;
                    resultDialog = null;
                    if (rootStatus != 0) {
                        System.exit(0);
                    }
                }
            });

            resultDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        resultShown = false;
                        if (resultDialog != null) {
                            resultDialog.dismiss();
                        }
                        if (rootStatus != 0) {
                            System.exit(0);
                        }
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public final void dismissResultDialog() {
        try {
            if (resultDialog != null) {
                resultDialog.dismiss();
                resultShown = false;
                resultDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResult(boolean ctsProfileMatch, boolean basicIntegrity, String advice) {
        try {
            dismissRootDialog();
            if (resultShown) {
                dismissResultDialog();
            }

            if (basicIntegrity && ctsProfileMatch) {
                appState.setDeviceRootedStatus(0);
                rootStatus = 0;
                rootMessage = "This handset passed root check.";

                if (!appState.isSecureServiceRunning()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(HomeActivity.this, SecureService.class));
                    } else {
                        startService(new Intent(HomeActivity.this, SecureService.class));
                    }
                }
                refreshDeviceStatus();
            } else {
                storage.clearAllTables();
                DeviceManager deviceManager = new DeviceManager(HomeActivity.this);
                CipherHelper cipher = new CipherHelper();
                try {
                    KeyStore ks = KeyStore.getInstance(cipher.decrypt(""));
                    ks.load(null);
                    Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        ks.deleteEntry(aliases.nextElement());
                    }
                } catch (Exception e) {
                    deviceManager.writeErrorLog("Error while delete all key store :: " + e.toString());
                }
                appState.clearPreferences();
                appState.setDeviceRootedStatus(1);
                if (advice.length() == 0) {
                    rootMessage = "This is root handset. RDService will not be work on this handset.";
                } else {
                    rootMessage = advice;
                }
            }
            showResultDialog();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 70) {
            try {
                appState.managementPrefs.edit().putBoolean("FIRSTTIME", false).apply();
                if (resultCode == RESULT_OK) {
                    stopService(new Intent(HomeActivity.this, ServiceFusedLocation.class));
                    startService(new Intent(HomeActivity.this, ServiceFusedLocation.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_home);
        try {
            if (!ready) {
                return;
            }
            initViews();
            if (blockedDialog.isShowing()) {
                blockedDialog.dismiss();
            }
            if (showDeactivatedIfNeeded()) {
                stopService(new Intent(HomeActivity.this, SecureService.class));
                return;
            }
            if (expireShown) {
                try {
                    if (expireDialog != null) {
                        expireDialog.dismiss();
                        expireShown = false;
                        expireDialog = null;
                    }
                } catch (Exception ignored) {
                }
                try {
                    expireShown = true;
                    expireDialog = new ExpireDialog(HomeActivity.this);
                    expireDialog.show();
                    expireDialog.okButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    expireShown = false;
                                    if (expireDialog != null) {
                                        expireDialog.dismiss();
                                    }
                                }
                            }
                    );
                    expireDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                expireShown = false;
                                if (expireDialog != null) {
                                    expireDialog.dismiss();
                                }
                            }
                            return true;
                        }
                    });
                } catch (Exception ignored) {
                }
            } else {
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
                scheduler = Executors.newScheduledThreadPool(5);
                scheduler.scheduleAtFixedRate(internetCheckTask, 0, 60, TimeUnit.SECONDS);
                if (managementReachable) {
                    serviceImage.setImageResource(R.drawable.green_half);
                    serviceText.setText(getString(R.string.server_reachable));
                } else {
                    serviceImage.setImageResource(R.drawable.red_half);
                    serviceText.setText(getString(R.string.server_not_reachable));
                }

                if (rootCheckShown) {
                    dismissRootDialog();
                    showRootCheckDialog();
                }
                if (resultShown) {
                    dismissResultDialog();
                    showResultDialog();
                }
                if (playServicesShown) {
                    try {
                        if (playServicesDialog != null) {
                            playServicesDialog.dismiss();
                            playServicesShown = false;
                            playServicesDialog = null;
                        }
                    } catch (Exception ignored) {
                    }
                    showPlayServicesDialog();
                }
                if (registerShown) {
                    try {
                        if (registerDialog != null) {
                            registerDialog.dismiss();
                            registerShown = false;
                            registerDialog = null;
                        }
                    } catch (Exception ignored) {
                    }
                    showRegisterDialog();
                }
                refreshDeviceStatus();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {

        try {
            if (ready) {
                appState.setAppRunning(false);
                if (isCapturing) {
                    isCapturing = false;
                    mfs100api.StopCapture(deviceFd);
                }
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HomeActivity.super.onBackPressed();
                            } catch (Exception e) {
                            }
                        }
                    }, 500);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        try {
            if (ready) {
                appState.setAppRunning(false);
                if (isCapturing) {
                    isCapturing = false;
                    mfs100api.StopCapture(deviceFd);
                }

                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                try {
                    if (scheduler != null) {
                        scheduler.shutdown();
                        scheduler = null;
                    }
                } catch (Exception ignored) {
                }
                if (expireShown) {
                    try {
                        if (expireDialog != null) {
                            expireDialog.dismiss();
                            expireShown = false;
                            expireDialog = null;
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (rootCheckShown) {
                    dismissRootDialog();
                }
                if (resultShown) {
                    dismissResultDialog();
                }
                if (playServicesShown) {
                    try {
                        if (playServicesDialog != null) {
                            playServicesDialog.dismiss();
                            playServicesShown = false;
                            playServicesDialog = null;
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (registerShown) {
                    if (registerDialog != null) {
                        registerDialog.dismiss();
                        registerShown = false;
                        registerDialog = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {

        try {
            if (ready) {
                try {
                    unregisterReceiver(deviceReceiver);
                } catch (Exception ignored) {
                }
                appState.setAppRunning(false);
                try {
                    appState.deleteRecursive(getCacheDir());
                } catch (Exception ignored) {
                }
            }
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.imgMenu) {
            try {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            } catch (Exception e) {
                appState.writeErrorLog("Open Menu Error :: " + e.toString());
            }
        } else if (id == R.id.btnRegister) {
            try {
                if (deviceRecord == null) {
                    showStatus(getString(R.string.device_status_0));
                    appState.sendFindDeviceBroadcast();
                    return;
                }
                if (deviceFd == 0 || deviceHandle == 0) {
                    showStatus(getString(R.string.device_status_0));
                    appState.sendFindDeviceBroadcast();
                    return;
                }
                if (appState.isServiceStarted()) {
                    ToastUtil.makeText(getApplicationContext(), "Please wait....", Toast.LENGTH_SHORT).show();
                    return;
                }
                showRegisterDialog();
            } catch (Exception e) {
            }
        } else if (id == R.id.btnCapture) {
            try {
                if (!isCapturing) {
                    startCapture();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.llSecureUrl) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 0);
                    } else {
                        String url = secureUrlText.getText().toString();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    String url = secureUrlText.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void showRegisterDialog() {
        try {
            registerShown = true;
            registerDialog = new RegisterDialog(HomeActivity.this);
            registerDialog.show();
            registerDialog.okButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new RegisterDeviceTask(getApplicationContext(), "903bZH1S42mMgxyNqs/hTA==", true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            registerShown = false;
                            if (registerDialog != null) {
                                registerDialog.dismiss();
                            }
                        }
                    }
            );
            registerDialog.cancelButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registerShown = false;
                            if (registerDialog != null) {
                                registerDialog.dismiss();
                            }
                        }
                    }
            );
        } catch (Exception ignored) {
        }
    }

    public final void checkDeviceStatus() {

        try {
            String deviceMake = "";
            String deviceModel = "";
            String deviceSerialNo = "";
            int deviceStatus = 0;
            deviceRecord = storage.getInitializedScanner();
            if (deviceRecord != null) {
                deviceHandle = deviceRecord.deviceVariable;
                deviceFd = deviceRecord.fileDescriptor;
                deviceMake = deviceRecord.make;
                deviceModel = deviceRecord.model;
                deviceSerialNo = deviceRecord.serialNo;
                if (!deviceRecord.level.equalsIgnoreCase("L-1")) {
                    setRegisterEnabled(false);
                    deviceStatus = 2;
                } else {
                    setRegisterEnabled(true);
                    deviceStatus = 1;
                }
            } else {
                deviceRecord = storage.getConfiguredScanner();
                if (deviceRecord == null) {
                    deviceHandle = 0;
                    deviceFd = 0;
                } else {
                    deviceHandle = deviceRecord.deviceVariable;
                    deviceMake = deviceRecord.make;
                    deviceModel = deviceRecord.model;
                    deviceSerialNo = deviceRecord.serialNo;
                    deviceFd = deviceRecord.fileDescriptor;
                    if (!deviceRecord.level.equalsIgnoreCase("L-1")) {
                        setRegisterEnabled(false);
                        deviceStatus = 2;
                    } else {
                        setRegisterEnabled(true);
                        deviceStatus = 1;
                    }
                }
            }

            try {
                if (deviceRecord != null) {
                    appConfig = storage.getSystemConfig(deviceRecord.id);
                    if (!appConfig.rdAppVer.equals("1.0.4")) {
                        appConfig.rdAppVer = "1.0.4";
                        storage.saveSystemConfig(deviceRecord.id, appConfig);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mfs100api.SetApplicationContext(this);
            makeText.setText(deviceMake);
            modelText.setText(deviceModel);
            serialNoText.setText(deviceSerialNo);
            switch (deviceStatus) {
                case 0: {
                    deviceStatusImage.setImageResource(R.drawable.red_half);
                    deviceStatusText.setText(getString(R.string.device_status_0));
                    break;
                }
                case 1:
                case 2: {
                    deviceStatusImage.setImageResource(R.drawable.green_half);
                    deviceStatusText.setText(getString(R.string.device_status_3));
                    break;
                }
            }
        } catch (Exception e) {
            appState.writeErrorLog("CheckDeviceStatus.Error :: " + e.toString());
        }
    }

    // Like checkDeviceStatus, but also clears the stored device when the scanner is not connected
    public final void refreshDeviceStatus() {

        try {
            String deviceMake = "";
            int deviceStatus = 0;
            String storedMake;
            String deviceModel;
            String deviceSerialNo;
            int storedStatus;
            deviceRecord = storage.getInitializedScanner();
            if (deviceRecord != null) {
                deviceHandle = deviceRecord.deviceVariable;
                deviceFd = deviceRecord.fileDescriptor;
                storedMake = deviceRecord.make;
                deviceModel = deviceRecord.model;
                deviceSerialNo = deviceRecord.serialNo;
                if (!deviceRecord.level.equalsIgnoreCase("L-1")) {
                    setRegisterEnabled(false);
                    storedStatus = 2;
                } else {
                    setRegisterEnabled(true);
                    storedStatus = 1;
                }
            } else {
                deviceRecord = storage.getConfiguredScanner();
                if (deviceRecord == null) {
                    deviceHandle = 0;
                    deviceFd = 0;
                    storedStatus = 0;
                    storedMake = "";
                    deviceModel = "";
                    deviceSerialNo = "";
                } else {
                    deviceHandle = deviceRecord.deviceVariable;
                    storedMake = deviceRecord.make;
                    deviceModel = deviceRecord.model;
                    deviceSerialNo = deviceRecord.serialNo;
                    deviceFd = deviceRecord.fileDescriptor;
                    if (!deviceRecord.level.equalsIgnoreCase("L-1")) {
                        setRegisterEnabled(false);
                        storedStatus = 2;
                    } else {
                        setRegisterEnabled(true);
                        storedStatus = 1;
                    }
                }
            }

            if (mfs100api.isDeviceConnected(deviceFd) != 0) {
                deviceHandle = 0;
                deviceFd = 0;
                setRegisterEnabled(false);
                storage.resetScannerInfo();
                appState.sendFindDeviceBroadcast();
                deviceModel = "";
                deviceSerialNo = "";
            } else {
                deviceStatus = storedStatus;
                deviceMake = storedMake;
            }

            mfs100api.SetApplicationContext(this);
            makeText.setText(deviceMake);
            modelText.setText(deviceModel);
            serialNoText.setText(deviceSerialNo);
            switch (deviceStatus) {
                case 0: {
                    deviceStatusImage.setImageResource(R.drawable.red_half);
                    deviceStatusText.setText(getString(R.string.device_status_0));
                    break;
                }
                case 1:
                case 2: {
                    deviceStatusImage.setImageResource(R.drawable.green_half);
                    deviceStatusText.setText(getString(R.string.device_status_3));
                    break;
                }
            }
        } catch (Exception e) {
            appState.writeErrorLog("CheckDeviceStatus.Error :: " + e.toString());
        }
    }

    public boolean showDeactivatedIfNeeded() {
        try {
            if (appState.getDeviceImei() != null && !appState.getDeviceImei().equalsIgnoreCase("")) {
                if (appState.getDeviceImei().equalsIgnoreCase(appState.getDeviceId())) {
                    blockedDialog = new FcmDialog(HomeActivity.this);
                    blockedDialog.show();
                    blockedDialog.descText.setText(getResources().getString(R.string.system_deactivated));
                    blockedDialog.cancelButton.setVisibility(View.GONE);
                    blockedDialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (blockedDialog != null) {
                                blockedDialog.dismiss();
                            }
                            finish();
                        }
                    });
                    return true;
                }
            }
            if (appState.getDeviceImeiBlocked() != null && !appState.getDeviceImeiBlocked().equalsIgnoreCase("")) {
                if (appState.getDeviceImeiBlocked().equalsIgnoreCase(appState.getDeviceId())) {
                    blockedDialog = new FcmDialog(HomeActivity.this);
                    blockedDialog.show();
                    blockedDialog.descText.setText(getResources().getString(R.string.system_blocked));
                    blockedDialog.cancelButton.setVisibility(View.GONE);
                    blockedDialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (blockedDialog != null) {
                                blockedDialog.dismiss();
                            }
                            finish();
                        }
                    });
                    return true;
                }
            }
        } catch (Exception e) {
            appState.writeErrorLog("SYSTEM [DEACTIVE|BLOCK] Show dialog.Error :: " + e.toString());
        }
        return false;
    }

    public boolean isDeactivated() {
        try {
            if (appState.getDeviceImei() != null && !appState.getDeviceImei().equalsIgnoreCase("")) {
                if (appState.getDeviceImei().equalsIgnoreCase(appState.getDeviceId())) {
                    return true;
                }
            }
            if (appState.getDeviceImeiBlocked() != null && !appState.getDeviceImeiBlocked().equalsIgnoreCase("")) {
                if (appState.getDeviceImeiBlocked().equalsIgnoreCase(appState.getDeviceId())) {
                    return true;
                }
            }
        } catch (Exception e) {
            appState.writeErrorLog("SYSTEM [DEACTIVE|BLOCK] Show dialog.Error2 :: " + e.toString());
        }
        return false;
    }

    public final void setRegisterEnabled(boolean isEnabled) {
        try {
            if (registerButton != null) {
                if (isEnabled) {
                    registerButton.setAlpha(1.0f);
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setAlpha(0.4f);
                    registerButton.setEnabled(false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void setStatusSelected(boolean selected) {

        try {
            serviceText.setSelected(selected);
            internetText.setSelected(selected);
            deviceStatusText.setSelected(selected);
        } catch (Exception ignored) {
        }
    }

    public final void showStatus(final String message) {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        statusText.setText(message);
                        setStatusSelected(true);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public final void startCapture() {
        try {
            if (isCapturing) {
                return;
            }
            if (deviceRecord == null) {
                showStatus(getString(R.string.device_status_0));
                appState.sendFindDeviceBroadcast();
                return;
            }
            if (deviceFd == 0 || deviceHandle == 0) {
                showStatus(getString(R.string.device_status_0));
                appState.sendFindDeviceBroadcast();
                return;
            }

            int ret = mfs100api.isDeviceConnected(deviceFd);

            if (ret != 0) {
                showStatus(getString(R.string.device_status_0));
                appState.sendFindDeviceBroadcast();
                refreshDeviceStatus();
                return;
            }
            showStatus("");
            setStatusSelected(false);
            Thread captureThread = new Thread(captureTask);
            captureThread.setPriority(Thread.MAX_PRIORITY);
            isCapturing = true;
            captureThread.start();
        } catch (Exception ignored) {
        }
    }

    public Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            int ret;
            try {
                isCapturing = true;
                byte[] Template = new byte[deviceRecord.width * deviceRecord.height];
                byte[] ISOTemplate = new byte[1078 + (deviceRecord.width * deviceRecord.height)];
                FingerData fingerData = new FingerData();
                ret = mfs100api.StartCapture(deviceFd, deviceHandle, 10000, fingerData);
                if (deviceHandle == 0) {
                    showStatus(getString(R.string.device_status_0));
                    return;
                }
                if (ret != 0) {
                    if (ret == -1135) {
                        ret = -1319;
                    }
                    showStatus("Error Code: " + ret + ", " + "Error Desc: " + mfs100api.GetErrorMsg(ret));
                    return;
                }
                showStatus("Capture Success. Quality: " + fingerData.quality);

                try {
                    runOnUiThread(new BitmapShowTask(HomeActivity.this, fingerData.bmpImage));
                } catch (Exception ignored) {
                }
            } catch (Exception e) {
                appState.writeErrorLog("StartCapture.Error :: " + e.toString());
            } finally {
                isCapturing = false;
                System.gc();
            }
        }
    };

    @Override
    public void RDCaptureFeedback(int errorCode, int quality, int minutiae) {

        showStatus("ErrorCode: " + errorCode + ", " + "Quality: " + quality + ", Minutiae: " + minutiae);
    }

    @Override
    public void onError(int err, String msg) {
        try {
            dismissRootDialog();
            if (resultShown) {
                dismissResultDialog();
            }
            appState.setDeviceRootedStatus(2);
            rootStatus = err;
            rootMessage = appState.getSafetyNetMessage(err);
            showResultDialog();
        } catch (Exception ignored) {
        }
    }

    public BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                refreshDeviceStatus();
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onPermissionsGranted(int requestCode) {
        try {
            initViews();
        } catch (Exception e) {
        }
        ready = true;
        try {
            appState.setAppRunning(true);
            ServiceState.state = 1;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.vallanor.DEVICE_CONNECTED");
            intentFilter.addAction("com.vallanor.DEVICE_DISCONNECTED");
            registerReceiver(deviceReceiver, intentFilter);
            appState.managementPrefs.edit().putBoolean("IsRootCheckingRunning", false).apply();
            if (scheduler != null) {
                scheduler.shutdown();
                scheduler = null;
            }
            scheduler = Executors.newScheduledThreadPool(5);
            scheduler.scheduleAtFixedRate(internetCheckTask, 0, 60, TimeUnit.SECONDS);
            if (NetworkUtil.isNetworkAvailable(HomeActivity.this)) {
                scheduler.schedule(serverCheckTask, 2, TimeUnit.SECONDS);
                if (appState.getDeviceRootedStatus() != 0) {
                    int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(HomeActivity.this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                    if (availability == ConnectionResult.SUCCESS) {
                        if (rootCheckShown) {
                            dismissRootDialog();
                        }
                        showRootCheckDialog();
                        CipherHelper cipher = new CipherHelper();
                        String key = cipher.decrypt("");
                        new RootChecker(key).check(HomeActivity.this, HomeActivity.this);
                    } else {
                        playStatus = availability;
                        showPlayServicesDialog();
                    }
                }
            } else {
                rootStatus = 7;
                rootMessage = "Please check your internet connection";
                showResultDialog();
            }

            refreshDeviceStatus();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On first launch, ask the user to enable suitable location settings
                        if (appState.managementPrefs.getBoolean("FIRSTTIME", true)) {
                            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(HomeActivity.this);
                            clientBuilder.addApi(LocationServices.API);
                            GoogleApiClient googleApiClient = clientBuilder.build();
                            googleApiClient.connect();
                            LocationRequest locationRequest = new LocationRequest();
                            locationRequest.setWaitForAccurateLocation(true);
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            long UPDATE_INTERVAL = 10 * 60 * 1000;
                            locationRequest.setInterval(UPDATE_INTERVAL);
                            long FASTEST_INTERVAL = 1000;
                            locationRequest.setFastestInterval(FASTEST_INTERVAL);
                            ArrayList<LocationRequest> list = new ArrayList<>();
                            list.add(locationRequest);
                            LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(list).setAlwaysShow(true).build();
                            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest)
                                    .setResultCallback(new LocationResultHandler(appState, HomeActivity.this));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }
}
