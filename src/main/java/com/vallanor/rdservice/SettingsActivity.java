package com.vallanor.rdservice;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import dialog.EnvChangeDialog;
import dialog.ProgressDialog;
import dialog.ProxySettingDialog;
import dialog.RootDialog;
import dialog.UsbHostDialog;

import app.device.CipherHelper;
import app.device.DeviceManager;
import app.device.ToastUtil;

import app.database.DatabaseHelper;

import app.permission.BasePermissionActivity;

import app.security.RootChecker;

public class SettingsActivity extends BasePermissionActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static long lastClickTime;

    public DeviceManager settingsStore;
    public ProgressDialog checkingDialog;
    public RootDialog resultDialog;

    public int resultCode;
    public String resultMessage;
    public boolean initialized = false;
    public long clickIntervalMs = 2000L;

    public DatabaseHelper databaseHelper;
    public String refreshMessage = "Refreshing RDService. Please wait...";
    public ProgressDialog refreshDialog = null;
    public int tapCount = 0;
    public long lastTapTime = 0L;

    public EnvChangeDialog environmentDialog;
    public String[] environments;
    public String selectedEnvironment;
    public String savedEnvironment;
    public boolean environmentDialogShowing = false;
    public boolean proxyDialogShowing = false;
    public ProxySettingDialog proxyDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_settings);

        try {
            if (initialized) {
                settingsStore = new DeviceManager(this);
                setupViews();
            }
        } catch (Exception e) {
        }

        try {
            if (resultDialog != null) {
                if (resultDialog.isShowing()) {
                    resultDialog.dismiss();
                    if (resultMessage != null) {
                        showResultDialog(resultCode, resultMessage);
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            if (environmentDialogShowing) {
                try {
                    if (environmentDialog != null) {
                        environmentDialog.dismiss();
                        environmentDialogShowing = false;
                        environmentDialog = null;
                    }
                } catch (Exception e) {
                }
                showEnvironmentDialog();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (proxyDialogShowing) {
                try {
                    if (proxyDialog != null) {
                        proxyDialog.dismiss();
                        proxyDialogShowing = false;
                        proxyDialog = null;
                    }
                } catch (Exception e) {
                }
                showProxyDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void checkRootAccess() {
        try {
            checkingDialog = new ProgressDialog(this);
            checkingDialog.show();
            checkingDialog.messageText.setText(getResources().getString(R.string.root_checking));
        } catch (Exception ignored) {
        }

        CipherHelper cipher = new CipherHelper();

        RootChecker rootChecker = new RootChecker(cipher.decrypt(""));
        rootChecker.check(this, new RootChecker.Callback() {
            @Override
            public void onError(int errorCode, String description) {
                try {
                    try {
                        if (checkingDialog != null) {
                            checkingDialog.dismiss();
                            checkingDialog = null;
                        }
                    } catch (Exception ignored) {
                    }

                    showResultDialog(errorCode, settingsStore.getSafetyNetMessage(errorCode));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onResult(boolean ctsProfileMatch, boolean basicIntegrity, String advice) {
                String message;
                try {
                    try {
                        if (checkingDialog != null) {
                            checkingDialog.dismiss();
                            checkingDialog = null;
                        }
                    } catch (Exception ignored) {
                    }

                    int errorCode;
                    if (ctsProfileMatch && basicIntegrity) {
                        settingsStore.setDeviceRootedStatus(0);
                        errorCode = 0;
                        message = "RDService will be work on this handset.";
                    } else {
                        // Rooted handset: wipe stored data and every key in the key store.
                        new DatabaseHelper(SettingsActivity.this).clearAllTables();
                        DeviceManager deviceManager = new DeviceManager(SettingsActivity.this);
                        CipherHelper cipher = new CipherHelper();
                        try {
                            KeyStore keyStore = KeyStore.getInstance(cipher.decrypt(""));
                            keyStore.load(null);
                            Enumeration<String> aliases = keyStore.aliases();
                            while (aliases.hasMoreElements()) {
                                String alias = aliases.nextElement();
                                keyStore.deleteEntry(alias);
                            }
                        } catch (Exception e) {
                            deviceManager.writeErrorLog("Error while delete all key store :: " + e.toString());
                        }

                        settingsStore.clearPreferences();
                        settingsStore.setDeviceRootedStatus(1);
                        if (advice.length() == 0) {
                            advice = "This is root handset. RDService will not be work on this handset.";
                        }
                        errorCode = -1001;
                        message = advice;
                    }

                    showResultDialog(errorCode, message);
                } catch (Exception ignored) {
                }
            }
        });
    }

    public final void showRefreshDialog() {
        try {
            refreshDialog = new ProgressDialog(this);
            refreshDialog.show();
            refreshDialog.messageText.setText(refreshMessage);
            refreshDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            try {
                                if (refreshDialog != null) {
                                    refreshDialog.dismiss();
                                }
                            } catch (Exception ignored) {
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    public final void showResultDialog(final int errorCode, String message) {
        try {
            resultCode = errorCode;
            resultMessage = message;
            resultDialog = new RootDialog(this);
            resultDialog.show();
            resultDialog.descText.setText(message);
            if (errorCode == 0) {
                resultDialog.statusImage.setImageResource(R.drawable.success);
            } else {
                resultDialog.statusImage.setImageResource(R.drawable.fail);
            }
            resultDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        try {
                            if (resultDialog != null) {
                                resultDialog.dismiss();
                            }
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            resultDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            resultDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                }
            });
            resultDialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.imgBack:
                    onBackPressed();
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (initialized) {
            try {
                setupViews();
                settingsStore = new DeviceManager(this);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onStop() {
        if (initialized) {
            try {
                try {
                    if (checkingDialog != null) {
                        checkingDialog.dismiss();
                        checkingDialog = null;
                    }
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }
        try {
            if (environmentDialogShowing) {
                try {
                    if (environmentDialog != null) {
                        environmentDialog.dismiss();
                        environmentDialogShowing = false;
                        environmentDialog = null;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (proxyDialogShowing) {
                try {
                    if (proxyDialog != null) {
                        proxyDialog.dismiss();
                        proxyDialogShowing = false;
                        proxyDialog = null;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(deviceUpdateReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - lastClickTime < clickIntervalMs) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        switch (position) {
            case 0:
                try {
                    PackageManager packageManager = getPackageManager();
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                        UsbHostDialog usbHostDialog = new UsbHostDialog(this);
                        usbHostDialog.show();
                        usbHostDialog.descText.setText(getString(R.string.usb_host_support));
                    } else {
                        UsbHostDialog usbHostDialog = new UsbHostDialog(this);
                        usbHostDialog.show();
                        usbHostDialog.descText.setText(getString(R.string.usb_host_not_support));
                    }
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    checkRootAccess();
                } catch (Exception ignored) {
                }
                break;
            case 2:
                try {
                    showRefreshDialog();
                    databaseHelper.clearAllData();
                    settingsStore.sendFindDeviceBroadcast();
                } catch (Exception ignored) {
                }
                break;
            case 3:
                try {
                    Intent intent = new Intent(this, AboutUsActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                }
                break;
            case 4:
                showProxyDialog();
                break;

            default:
                break;
        }
    }

    public final void setupViews() {
        try {
            ImageView imgBackBtn = findViewById(R.id.imgBack);
            ListView lvSettings = findViewById(R.id.lvSettings);
            RelativeLayout rlSettings = findViewById(R.id.rlSettings);

            // Seven taps within three seconds of the first open the environment picker.
            rlSettings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        long currentTime = System.currentTimeMillis();

                        if (lastTapTime == 0 || (currentTime - lastTapTime) > 3000) {
                            lastTapTime = currentTime;
                            tapCount = 1;
                        } else {
                            tapCount++;
                        }

                        if (tapCount >= 7) {
                            showEnvironmentDialog();
                            tapCount=1;
                        }
                        return true;
                    }
                    return false;
                }
            });

            imgBackBtn.setOnClickListener(this);
            ArrayList<String> items = new ArrayList<>();
            items.add("USB Diagnostic");
            items.add("Root Checker");
            items.add("Refresh RDService");
            items.add("Support");
            items.add("Proxy Settings");

            OptionsAdapter optionsAdapter = new OptionsAdapter(this, items);
            lvSettings.setAdapter(optionsAdapter);
            lvSettings.setOnItemClickListener(this);

        } catch (Exception ignored) {
        }
    }

    public final void showEnvironmentDialog() {
        try {
            environmentDialogShowing = true;
            environmentDialog = new EnvChangeDialog(this);
            environmentDialog.show();
            environmentDialog.cancelButton.setVisibility(View.GONE);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.env_spinner_layout, R.id.textView, environments);
            environmentDialog.envSpinner.setAdapter(adapter);
            savedEnvironment = settingsStore.getEnvironment();
            selectedEnvironment = savedEnvironment;
            environmentDialog.envSpinner.setSelection(Arrays.binarySearch(environments, savedEnvironment));

            environmentDialog.envSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    selectedEnvironment = environments[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            environmentDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    environmentDialogShowing = false;
                    if (!savedEnvironment.equals(selectedEnvironment)) {

                        ToastUtil.makeText(getApplicationContext(),
                                "Environment changed from " + settingsStore.getEnvironmentName(savedEnvironment) + " to "
                                        + settingsStore.getEnvironmentName(selectedEnvironment) + ", please remove device and connect again.",
                                Toast.LENGTH_LONG).show();
                        savedEnvironment = selectedEnvironment;
                        settingsStore.managementPrefs.edit().putString("Environment", savedEnvironment).apply();
                        databaseHelper.resetDeviceConfigTime();
                    }
                    environmentDialog.dismiss();
                }
            });

            environmentDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    environmentDialogShowing = false;
                    environmentDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        try {
            setupViews();
            databaseHelper = new DatabaseHelper(this);
            settingsStore = new DeviceManager(this);
            environments = getResources().getStringArray(R.array.arr_env);
        } catch (Exception ignored) {
        }
        registerReceiver(deviceUpdateReceiver, new IntentFilter("com.vallanor.rdservice.device.UPDATE"));
        initialized = true;
    }

    public BroadcastReceiver deviceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("com.vallanor.rdservice.device.UPDATE")) {
                    try {
                        if (refreshDialog != null) {
                            refreshDialog.dismiss();
                            refreshDialog = null;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                settingsStore.writeErrorLog("MainActivity.BroadcastReceiver.Error :: " + e.toString());
            }
        }
    };

    public final void showProxyDialog() {

        try {

            proxyDialogShowing = true;
            proxyDialog = new ProxySettingDialog(this);
            proxyDialog.show();
            proxyDialog.proxyIpEdit.setText(settingsStore.getProxyIp());
            proxyDialog.proxyPortEdit.setText(settingsStore.getProxyPort());
            proxyDialog.userNameEdit.setText(settingsStore.getUserName());
            proxyDialog.proxyPasswordEdit.setText(settingsStore.getProxyPassword());
            proxyDialog.proxySwitch.setChecked(settingsStore.isProxyEnabled());

            proxyDialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    proxyDialogShowing = false;
                }
            });

            proxyDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String proxyIp = proxyDialog.proxyIpEdit.getText().toString().trim();
                        String proxyPort = proxyDialog.proxyPortEdit.getText().toString().trim();
                        String userName = proxyDialog.userNameEdit.getText().toString().trim();
                        String password = proxyDialog.proxyPasswordEdit.getText().toString().trim();


                        settingsStore.managementPrefs.edit().putBoolean("ProxySettings",proxyDialog.proxySwitch.isChecked()).apply();
                        settingsStore.managementPrefs.edit().putString("ProxyIp",proxyIp).apply();
                        settingsStore.managementPrefs.edit().putString("ProxyPort",proxyPort).apply();
                        settingsStore.managementPrefs.edit().putString("UserName",userName).apply();
                        settingsStore.managementPrefs.edit().putString("ProxyPassword",password).apply();
                        try {
                            if(settingsStore.isProxyEnabled()) {
                                System.setProperty("https.proxyHost", proxyIp);
                                System.setProperty("https.proxyPort", proxyPort);
                                System.setProperty("java.net.socks.username", userName);
                                System.setProperty("java.net.socks.password", password);
                            }
                            else {
                                System.setProperty("https.proxyHost", "");
                                System.setProperty("https.proxyPort", "");
                                System.setProperty("java.net.socks.username", "");
                                System.setProperty("java.net.socks.password", "");
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                            proxyDialogShowing = false;

                        try {
                            if (proxyDialog != null) {
                                proxyDialog.dismiss();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            proxyDialog.clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        proxyDialog.proxyIpEdit.setText("");
                        proxyDialog.proxyPortEdit.setText("");
                        proxyDialog.userNameEdit.setText("");
                        proxyDialog.proxyPasswordEdit.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            proxyDialog.backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (proxyDialog != null) {
                        proxyDialog.dismiss();
                    }
                }
            });




            proxyDialog.testProxyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String proxyIp = proxyDialog.proxyIpEdit.getText().toString().trim();
                    String proxyPort = proxyDialog.proxyPortEdit.getText().toString().trim();
                    String userName = proxyDialog.userNameEdit.getText().toString().trim();
                    String password = proxyDialog.proxyPasswordEdit.getText().toString().trim();

                    if (proxyIp.isEmpty() || proxyPort.isEmpty()) {
                        ToastUtil.makeText(SettingsActivity.this.getApplicationContext(), "Incomplete Proxy Configuration.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        showRefreshDialog();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CipherHelper cipher = new CipherHelper();
                                    String requestUrl = cipher.decrypt(settingsStore.getEnvironmentKey());
                                    requestUrl = requestUrl + cipher.decrypt("");

                                    boolean isProxyEnabled = false;

                                    String proxy = null;
                                    String proxyCredentials = null;

                                    if (!proxyIp.isEmpty() && !proxyPort.isEmpty())
                                    {
                                        proxy = proxyIp+":"+proxyPort;
                                        isProxyEnabled = true;
                                    }


                                    if (!userName.isEmpty() && !password.isEmpty())
                                        proxyCredentials = userName+":"+password;

                                    String [] testResult = {""};
                                    settingsStore.sendServiceRequestRaw(isProxyEnabled,
                                            proxy, proxyCredentials, false, null, null,
                                            requestUrl, null, 10000L, testResult, 10000);

                                    final String response = testResult[0];

                                    runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          if(response.contains("True"))
                                                              ToastUtil.makeText(getApplicationContext(),"Test Proxy : Success",Toast.LENGTH_LONG).show();
                                                          else
                                                              ToastUtil.makeText(getApplicationContext(),"Test Proxy : failed",Toast.LENGTH_LONG).show();
                                                      }
                                                  }
                                    );

                                } catch (Exception e) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            ToastUtil.makeText(getApplicationContext(),"Test Proxy : failed",Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                finally {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                if (refreshDialog != null) {
                                                    refreshDialog.dismiss();
                                                    refreshDialog = null;
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }

            });
        } catch (Exception e) {
        }
    }

    public class OptionsAdapter extends BaseAdapter{
        public Context context;
        public ArrayList<String> items;

        public OptionsAdapter(Context context, ArrayList<String> items){
            this.context = context;
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public class ViewHolder{
            public TextView title;
            public Button button;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            try {
                ViewHolder viewHolder;
                if(view == null){
                    if(items.get(position).contains("Sound")) {
                        view = LayoutInflater.from(context).inflate(R.layout.custom_status_settings,viewGroup,false);

                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.tvTitle);
                        final ViewHolder soundHolder = viewHolder;

                        viewHolder.button = view.findViewById(R.id.btnSound);
                        viewHolder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Button soundStatus = soundHolder.button;
                                String curStatus = settingsStore.getSoundStatus();

                                if(curStatus.contains("ON")) {
                                    settingsStore.managementPrefs.edit().putString("SoundStatus", "OFF").apply();
                                    curStatus = "OFF";
                                }
                                else {
                                    settingsStore.managementPrefs.edit().putString("SoundStatus", "ON").apply();
                                    curStatus = "ON";
                                }
                                soundStatus.setText(curStatus.equals("ON")?"OFF":"ON");
                            }
                        });
                    }

                    else {
                        view = LayoutInflater.from(context).inflate(R.layout.custom_settings, viewGroup, false);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.tvTitle);
                    }
                        view.setTag(viewHolder);
                }
                else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                viewHolder.title.setText(items.get(position));
                if(viewHolder.button != null)
                    viewHolder.button.setText(settingsStore.getSoundStatus().equals("ON")?"OFF":"ON");
            } catch (Exception e) {
            }
            return view;
        }
    }
}
