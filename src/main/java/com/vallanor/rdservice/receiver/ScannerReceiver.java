/*
 * Reacts to boot, app replacement, USB attach and detach, a find-device request and the USB
 * permission result for a scanner matched by vendor and product ids. Attach-type events find the
 * first matching device and ask the user for USB permission. The permission result opens the
 * device, then loads firmware or initializes it through mfs100api, checks its serial against block
 * and deactivation lists and saves a DeviceRecord through DatabaseHelper. Detach stops any
 * capture, uninitializes the saved handle and clears the stored scanner. Threads post coded
 * Messages to two main-looper Handlers, which show toasts, start activities and send
 * package-scoped broadcasts, while static timestamps debounce repeated events.
 */
package com.vallanor.rdservice.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rentevan.mfs100.mfs100api;
import com.vallanor.rdservice.DialogActivity;
import com.vallanor.rdservice.HomeActivity;
import com.vallanor.rdservice.NotificationMsgActivity;
import com.vallanor.rdservice.R;
import com.vallanor.rdservice.RDServiceActivity;
import com.vallanor.rdservice.sslservice.SecureService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import app.database.DatabaseHelper;
import app.device.DeviceManager;
import app.device.ServiceState;
import app.device.ToastUtil;
import model.DeviceRecord;

/**
 * Handles each broadcast in onReceive, keeping the context and DeviceManager in fields so the
 * Handlers, which run later on the main thread, can use them.
 */
public class ScannerReceiver extends BroadcastReceiver {

    /**
     * Created anew on each onReceive, before the action is dispatched; the Handlers and worker
     * threads read this field, so it holds the manager from the latest broadcast.
     */
    public DeviceManager deviceManager;
    /**
     * Set at the start of onReceive and read later by both Handlers and by showDeviceDialog
     * through the receiver passed to it.
     */
    public Context context;
    /**
     * Static so the handle returned by Init in the permission path can be compared with the stored
     * record's deviceVariable during later detach handling, which only calls UnInit when they
     * match.
     */
    public static long deviceHandle;

    /**
     * Debounce timestamps in SystemClock.elapsedRealtime milliseconds, static so they are shared
     * by every receiver instance. An event within 1500 ms of the last accepted one of the same
     * kind is dropped: an attach at 10000 sets this to 10000, and a second attach at 11200 gives
     * 1200 < 1500 and returns.
     */
    public static long lastAttachTime = 0;
    public static long lastPermissionTime = 0;
    public static long lastDetachTime = 0;

    /**
     * Every step sits inside an outer try whose catch is empty, so any exception not handled
     * further in ends the broadcast silently.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        try {
            // checkSelfPermission returns 0 for granted and a negative value for denied, so the
            // sum stays 0 only when every checked permission is granted.
            int permissionGranted = 0;
            // Only the first two entries of DeviceManager.permissions are checked.
            String permissions[] = Arrays.copyOf(DeviceManager.permissions, 2);
            for (String permission : permissions) {
                permissionGranted += ContextCompat.checkSelfPermission(context, permission);
            }

            // When permissions are missing, an attach only opens DialogActivity with a fixed
            // action string, and nothing else runs for it. Every other action, and an attach with
            // all permissions granted, goes to the else branch.
            if (permissionGranted != 0 && intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                final Intent dialogIntent = new Intent(context, DialogActivity.class);
                dialogIntent.setAction("CzCCxKRHWLod3ldLOr64lQ==");
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    // Starting the dialog can fail from a receiver context; the failure is ignored
                    // and the broadcast ends.
                    context.startActivity(dialogIntent);
                } catch (Exception e) {
                }
            } else {
                // The UsbManager and DatabaseHelper are captured by the worker threads below, so
                // they must be created before the dispatch.
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                DatabaseHelper db = new DatabaseHelper(context);

                deviceManager = new DeviceManager(context);

                if (intent == null) {
                    deviceManager.writeErrorLog("ScannerReceiver.Intent data is null");
                    return;
                }

                if (intent.getAction() == null) {
                    deviceManager.writeErrorLog("ScannerReceiver.Intent action is null");
                    return;
                }

                try {
                    // -100 marks a message that must not be posted; only the two checks below
                    // replace it, with code 6.
                    Message message = new Message();
                    message.what = -100;

                    // If the stored blocked or deactivated id matches this device's id, the notice
                    // goes to messageHandler and the broadcast is abandoned here, so no USB action
                    // is handled.
                    if (deviceManager.getDeviceImei() != null && !deviceManager.getDeviceImei().equalsIgnoreCase("") && deviceManager.getDeviceImei().equalsIgnoreCase(deviceManager.getDeviceId())) {
                        message.what = 6;
                        message.obj = context.getResources().getString(R.string.system_deactivated);
                        messageHandler.sendMessage(message);
                        return;
                    }

                    // Same check as above against the blocked id, showing the blocked notice
                    // instead of the deactivated one.
                    if (deviceManager.getDeviceImeiBlocked() != null && !deviceManager.getDeviceImeiBlocked().equalsIgnoreCase("") && deviceManager.getDeviceImeiBlocked().equalsIgnoreCase(deviceManager.getDeviceId())) {
                        message.what = 6;
                        message.obj = context.getResources().getString(R.string.system_blocked);
                        messageHandler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    // A failure in either check is logged, and the action is then still handled.
                    deviceManager.writeErrorLog("ScannerReceiver Error while show system Dialog  :: " + e.toString());
                    e.printStackTrace();
                }

                // Maps the action string to a code: 0 boot, 1 package replaced, 2 find device, 3
                // attach, 4 detach, 5 USB permission. Any other action gets -1, which no case
                // below handles, so the broadcast is ignored.
                int action;
                switch (intent.getAction()) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        action = 3;
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        action = 4;
                        break;
                    case "com.vallanor.rdservice.USB_PERMISSION":
                        action = 5;
                        break;
                    case Intent.ACTION_BOOT_COMPLETED:
                        action = 0;
                        break;
                    case Intent.ACTION_MY_PACKAGE_REPLACED:
                        action = 1;
                        break;
                    case "com.vallanor.mfs100.FIND_DEVICE":
                        action = 2;
                        break;
                    default:
                        action = -1;
                        break;
                }

                switch (action) {
                    // After boot, resets service state, discovery port, the started flag and
                    // root-check flags, then starts SecureService. Setting rooted status to 3
                    // makes it non-zero, so attach handling returns at its root check while it
                    // stays that way.
                    case 0: //BOOT COMPLETED
                        ServiceState.state = 1;
                        deviceManager.setDiscoverStrPort("");
                        deviceManager.setServiceStarted(false);
                        deviceManager.managementPrefs.edit().putBoolean("IsRootCheckingRunning", false).apply();
                        deviceManager.setDeviceRootedStatus(3);
                        // From Android O, a service started while the app is in the background
                        // must be started as a foreground service.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, SecureService.class));
                        } else {
                            context.startService(new Intent(context, SecureService.class));
                        }
                        break;
                    // No break: after stored scanner info is cleared, the package-replaced case
                    // falls through into the same attach handling as cases 3 and 2.
                    case 1: //MY PACKAGE REPLACED
                        db.resetScannerInfo();
                    case 3: //USB DEVICE ATTACHED
                    case 2: //ACTION FIND DEVICE

                        // Cases 1, 3 and 2 share lastAttachTime, so an app update and an attach
                        // arriving within 1500 ms count as one event.
                        if (SystemClock.elapsedRealtime() - lastAttachTime < 1500) {
                            return;
                        }
                        lastAttachTime = SystemClock.elapsedRealtime();

                        try {
                            // Any rooted status other than 0 stops SecureService and ends handling
                            // before any device search; an exception while reading the status is
                            // only printed, and the search continues.
                            if (deviceManager.getDeviceRootedStatus() != 0) {
                                context.stopService(new Intent(context, SecureService.class));
                                deviceManager.writeErrorLog("ScannerReceiver.ACTION_USB_DEVICE_ATTACHED. Root device found");
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Permission is only requested here; the device is opened once the
                            // permission broadcast arrives in case 5.
                            findDeviceAndRequestPermission(context, usbManager, db);
                        } catch (Exception ex) {
                            deviceManager.writeErrorLog("USB Attached Error :: " + ex.toString());
                        }
                        break;
                    // Teardown runs on a new thread because it may sleep 1500 ms and call into the
                    // native library.
                    case 4: //USB DEVICE DETACHED
                        if (SystemClock.elapsedRealtime() - lastDetachTime < 1500) {
                            return;
                        }
                        lastDetachTime = SystemClock.elapsedRealtime();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = -100;

                                // The service-started flag is cleared for any detached device,
                                // before the vendor and product ids are checked.
                                deviceManager.setServiceStarted(false);

                                DeviceRecord sr = db.getInitializedScanner();
                                try {
                                    // If the intent has no device extra, getProductId throws and
                                    // the catch below treats the event as a scanner removal.
                                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                    int PID = usbDevice.getProductId();
                                    int VID = usbDevice.getVendorId();

                                    // Only the same vendor and product id pairs accepted on attach
                                    // lead to teardown; for any other device the message stays at
                                    // -100 and nothing is posted.
                                    if ((VID == 1204 || VID == 11279) && (PID == 34323 || PID == 4101)) {
                                        // An active capture in either activity is stopped before
                                        // the handle is released.
                                        if (sr != null && (RDServiceActivity.capturing || HomeActivity.isCapturing)) {
                                            mfs100api.StopCapture(sr.fileDescriptor);
                                        }
                                        // The thread waits 1500 ms after any StopCapture and
                                        // releases the handle only if it is still the one Init
                                        // last returned, so a record whose handle no longer
                                        // matches is not passed to UnInit.
                                        if (sr != null && sr.deviceVariable != 0) {
                                            try {
                                                try {
                                                    Thread.sleep(1500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                if (deviceHandle == sr.deviceVariable) {
                                                    mfs100api.UnInit(sr.deviceVariable);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        // The stored scanner is cleared and code 0 is set even
                                        // when UnInit was skipped or failed, so the disconnect
                                        // broadcast always follows.
                                        db.resetScannerInfo();
                                        ServiceState.state = 1;
                                        message.what = 0;
                                        message.obj = "Scanner Remove";
                                        // The update broadcast is only sent here when no device is
                                        // marked as initialized.
                                        if (!DeviceManager.initialized) {
                                            deviceManager.sendUpdateBroadcast();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure is reported as a removal too, clearing state so
                                    // the app does not keep a scanner it cannot reach.
                                    e.printStackTrace();
                                    ServiceState.state = 1;
                                    db.resetScannerInfo();
                                    message.what = 0;
                                    message.obj = "Scanner Remove";
                                } finally {
                                    // Posts to the main thread only when a removal was set, so
                                    // detaching unrelated USB devices gives no toast or broadcast.
                                    if (message.what != -100) {
                                        disconnectHandler.sendMessage(message);
                                    }
                                }
                            }
                        }).start();

                        break;
                    // The permission result from findDeviceAndRequestPermission arrives here,
                    // debounced like the other events.
                    case 5: //ACTION USB PERMISSION
                        if (SystemClock.elapsedRealtime() - lastPermissionTime < 1500) {
                            return;
                        }
                        lastPermissionTime = SystemClock.elapsedRealtime();

                        // Opening, loading firmware and initializing run on a new thread; the lock
                        // only covers creating and starting it.
                        synchronized (this) {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message msg = new Message();
                                        try {
                                            // With permission denied, msg gets code 1, which shows
                                            // a toast and sends the update broadcast.
                                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                                final int PID = usbDevice.getProductId();
                                                final int VID = usbDevice.getVendorId();
                                                int fd = -1;
                                                try {
                                                    // A connection that fails to open leaves fd at -1,
                                                    // which skips all device handling below. The error
                                                    // text is still reported with what = 5.
                                                    UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
                                                    if (conn != null) {
                                                        fd = conn.getFileDescriptor();
                                                    } else {
                                                        msg.what = 5;
                                                        msg.obj = "Error while usb permission: Please Sensor unplug and plug again.";
                                                    }
                                                } catch (Exception ex) {
                                                    msg.what = 5;
                                                    msg.obj = "Error while usb permission: " + ex.toString() + ". Please Sensor unplug and plug again.";
                                                }
                                                // Only a device opened with a valid file descriptor
                                                // and one of the two vendor ids is handled. Product
                                                // 34323 gets firmware, product 4101 gets
                                                // initialized, and any other product is left alone.
                                                if (fd != -1) {
                                                    if (VID == 1204 || VID == 11279) {
                                                        if (PID == 34323) {
                                                            db.resetScannerInfo();
                                                            ServiceState.state = 1;
                                                            // initialized is set before LoadFirmware and cleared
                                                            // again when it returns non-zero. Code 3 on success
                                                            // shows a toast, and the handler skips the update
                                                            // broadcast for it.
                                                            DeviceManager.initialized = true;
                                                            int ret = mfs100api.LoadFirmware(fd);
                                                            if (ret != 0) {
                                                                DeviceManager.initialized = false;
                                                                msg.what = 2;
                                                                msg.obj = "Error: " + mfs100api.GetErrorMsg(ret);
                                                            } else {
                                                                msg.what = 3;
                                                                msg.obj = "Load Firmware Success";
                                                            }
                                                        } else if (PID == 4101) {
                                                            db.resetScannerInfo();
                                                            ServiceState.state = 1;
                                                            // Cleared here because this path records the scanner
                                                            // without setting the flag; the detach path reads it
                                                            // to decide whether to send the update broadcast.
                                                            DeviceManager.initialized = false;
                                                            // Output buffers that Init fills with serial, model
                                                            // and extra data, decoded as ASCII below.
                                                            byte[] serial = new byte[10];
                                                            byte[] model = new byte[257];
                                                            byte[] extra = new byte[21];
                                                            // The device id is handed to the library before
                                                            // Init, which also receives the encrypted timestamp
                                                            // and reports its status in errorCode[0].
                                                            mfs100api.setDid(deviceManager.getDeviceId());
                                                            byte[] timestamp = deviceManager.encryptTimestamp();
                                                            int[] errorCode = new int[1];
                                                            // Kept in the static field so detach handling can
                                                            // tell whether the record still holds this handle.
                                                            deviceHandle = mfs100api.Init(fd, timestamp, serial, model, extra, errorCode);
                                                            // The scanner is only recorded after a successful init
                                                            if (errorCode[0] == 0) {
                                                                // A zero errorCode alone is not enough; the
                                                                // library's last error code must also be 0. Either
                                                                // failure returns with code 4, and the finally block
                                                                // still posts the message.
                                                                int deviceError = mfs100api.GetLastErrorCode();
                                                                if (deviceError == 0) {
                                                                    msg.what = 0;
                                                                    msg.obj = "Init Success";
                                                                } else {
                                                                    msg.what = 4;
                                                                    msg.obj = "Error: " + mfs100api.GetErrorMsg(deviceError);
                                                                    return;
                                                                }
                                                            } else {
                                                                msg.what = 4;
                                                                msg.obj = "Error: " + mfs100api.GetErrorMsg(errorCode[0]);
                                                                return;
                                                            }

                                                            try {
                                                                // Spaces and NUL padding are trimmed, and \W removes
                                                                // every character except letters, digits and
                                                                // underscore, so a serial "AB12-34" followed by zero
                                                                // bytes becomes "AB1234". This is the value matched
                                                                // against the lists and saved.
                                                                String serialNo = new String(serial, "ASCII").trim().replaceAll("\\W", "").trim();
                                                                String modelNo = new String(model, "ASCII").trim().replaceAll("\\W", "").trim();
                                                                // Unlike serial and model, the extra field is only
                                                                // trimmed, so punctuation such as dots is kept.
                                                                String extraNo = new String(extra, "ASCII").trim();
                                                                boolean blocked = false;
                                                                boolean deactivated = false;
                                                                try {
                                                                    // Serials are matched ignoring case. A null list, or
                                                                    // an exception while reading it, leaves the flag
                                                                    // false, so the device is accepted.
                                                                    ArrayList<String> deactivatedSerials = deviceManager.getDeactiveList();
                                                                    if (deactivatedSerials != null) {
                                                                        for (int j = 0; j < deactivatedSerials.size(); j++) {
                                                                            if (serialNo.equalsIgnoreCase(deactivatedSerials.get(j))) {
                                                                                deactivated = true;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                } catch (Exception ex) {
                                                                }
                                                                try {
                                                                    ArrayList<String> blockedSerials = deviceManager.getBlockList();
                                                                    if (blockedSerials != null) {
                                                                        for (int j = 0; j < blockedSerials.size(); j++) {
                                                                            if (serialNo.equalsIgnoreCase(blockedSerials.get(j))) {
                                                                                blocked = true;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                } catch (Exception ex) {
                                                                }

                                                                // Deactivation is checked before blocking. Either
                                                                // one returns with code 6, which opens
                                                                // NotificationMsgActivity, and no record is saved
                                                                // because the stored info was already cleared above.
                                                                if (deactivated) {
                                                                    msg.what = 6;
                                                                    msg.obj = context.getResources().getString(R.string.device_deactivated);
                                                                    return;
                                                                } else if (blocked) {
                                                                    msg.what = 6;
                                                                    msg.obj = context.getResources().getString(R.string.device_blocked);
                                                                    return;
                                                                } else {
                                                                    // Only a device that passed both checks is recorded,
                                                                    // with the file descriptor, the Init handle and the
                                                                    // cleaned serial.
                                                                    DeviceRecord sr = new DeviceRecord();
                                                                    sr.fileDescriptor = fd;
                                                                    sr.deviceVariable = deviceHandle;
                                                                    sr.make = mfs100api.GetMake(fd);
                                                                    sr.model = mfs100api.GetModel(fd);
                                                                    sr.serialNo = serialNo;

                                                                    DeviceRecord storedInfo = db.getScannerInfo(serialNo);

                                                                    // A stored non-empty dc gives level L0; otherwise dc
                                                                    // is empty and the level is L-1. A stored non-empty
                                                                    // level then overrides both, so stored dc "X" with
                                                                    // level "" gives L0, and empty dc with stored level
                                                                    // "L1" gives L1.
                                                                    if (storedInfo.dc != null && storedInfo.dc.length() > 0) {
                                                                        sr.dc = storedInfo.dc;
                                                                        sr.level = "L0";
                                                                    } else {
                                                                        sr.dc = "";
                                                                        sr.level = "L-1";
                                                                    }
                                                                    if (storedInfo.level != null && !storedInfo.level.equals("")) {
                                                                        sr.level = storedInfo.level;
                                                                    }

                                                                    // arg1 is only ever -1 or 0, and the handler builds
                                                                    // "L" + arg1, so the dialog always gets "L-1" or
                                                                    // "L0". A stored level of L1 therefore reaches the
                                                                    // dialog as "L0".
                                                                    if (sr.level.equals("L-1")) {
                                                                        msg.arg1 = -1;
                                                                    } else {
                                                                        msg.arg1 = 0;
                                                                    }

                                                                    sr.pcbNo = modelNo;
                                                                    sr.firmwareVer = extraNo;
                                                                    db.saveScannerInfo(sr);

                                                                    // This local intent hides the receiver's own intent
                                                                    // inside this block; setPackage keeps the connected
                                                                    // broadcast inside the app package.
                                                                    Intent intent = new Intent("com.vallanor.DEVICE_CONNECTED");
                                                                    intent.setPackage("com.vallanor.rdservice");
                                                                    context.sendBroadcast(intent);
                                                                }
                                                            } catch (Exception ex) {
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                msg.what = 1;
                                                msg.obj = "You just denied permission.";
                                            }
                                        } catch (Exception e) {
                                            // Any unexpected failure becomes code 5, which shows a
                                            // toast and sends the update broadcast, and clears the
                                            // initialized flag.
                                            msg.what = 5;
                                            msg.obj = "Error while usb permission: " + e.toString() + ". Please Sensor unplug and plug again.";
                                            DeviceManager.initialized = false;
                                        } finally {
                                            // Runs on every exit, including the early returns
                                            // above, so each path's result is posted to the main
                                            // thread.
                                            messageHandler.sendMessage(msg);
                                        }
                                    }
                                }).start();
                            } catch (Exception ex) {
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Picks the first attached device whose vendor and product ids match and asks the user for USB
     * permission for it. If none matches, or the search throws, it sends the update broadcast
     * instead. The answer arrives as the package-scoped permission broadcast handled in case 5.
     */
    public final void findDeviceAndRequestPermission(Context context, UsbManager usbManager, DatabaseHelper db) {
        try {
            UsbDevice usbDevice = null;
            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

            while (deviceIterator.hasNext()) {
                // usbDevice is set to null at the end of each pass that does not match, so after
                // the loop it is non-null only when a break found a match.
                usbDevice = deviceIterator.next();
                int PID = usbDevice.getProductId();
                int VID = usbDevice.getVendorId();
                deviceManager.writeErrorLog("ScannerReceiver.findDeviceAndRequestPermission.VID PID :: " + PID + ", " + VID);
                if (VID == 1204 || VID == 11279) {
                    if (PID == 34323 || PID == 4101) {
                        // Stored scanner info is cleared as soon as a match is found, before
                        // permission is granted.
                        db.resetScannerInfo();
                        break;
                    }
                }
                usbDevice = null;
            }

            if (usbDevice == null) {
                deviceManager.writeErrorLog("ScannerReceiver.findDeviceAndRequestPermission.Device not found");
                try {
                    deviceManager.sendUpdateBroadcast();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // From Android S a PendingIntent must state whether it is mutable; it is mutable
                // here so the system can add the device and permission-granted extras that case 5
                // reads.
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                Intent permissionIntent = new Intent("com.vallanor.rdservice.USB_PERMISSION");
                // Making the intent explicit to this package limits the permission result to this
                // app.
                permissionIntent.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, permissionIntent, flags);
                usbManager.requestPermission(usbDevice, pi);
            }
        } catch (Exception ex) {
            deviceManager.writeErrorLog("ScannerReceiver.findDeviceAndRequestPermission.Error :: " + ex.getMessage());
            try {
                deviceManager.sendUpdateBroadcast();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Runs on the main thread, so toasts and activity starts are safe from the worker threads.
     * Code 0 shows a toast and the level dialog. Codes 1 to 5 show a toast, and all except 3 also
     * send the update broadcast. Code 6 opens NotificationMsgActivity and shows a toast. Any other
     * code is ignored.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        ToastUtil.makeText(context.getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                        // arg1 is 0 or -1, set from the saved record's level, which selects the
                        // dialog variant.
                        showDeviceDialog(ScannerReceiver.this, deviceManager, "L" + msg.arg1);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        ToastUtil.makeText(context.getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                        if (msg.what != 3) {
                            deviceManager.sendUpdateBroadcast();
                        }
                        break;
                    case 6:
                        Intent messageIntent = new Intent(context, NotificationMsgActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context;
                        // MULTIPLE_TASK lets each notice open a new task.
                        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        messageIntent.putExtra("message", String.valueOf(msg.obj));
                        context.startActivity(messageIntent);
                        ToastUtil.makeText(context.getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Handles only code 0 posted by detach handling: it shows the removal toast, then sends the
     * disconnected broadcast limited to the app package.
     */
    public Handler disconnectHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        ToastUtil.makeText(context.getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("com.vallanor.DEVICE_DISCONNECTED");
                        intent.setPackage("com.vallanor.rdservice");
                        context.sendBroadcast(intent);
                        break;
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Opens DialogActivity with one of two fixed actions: the first when the level is "L-1",
     * ignoring case, and the second for any other level. It uses the receiver's stored context,
     * and a failure to start the activity is ignored.
     */
    public static void showDeviceDialog(ScannerReceiver receiver, DeviceManager deviceManager, String level) {
        try {
            Intent intent;
            if (level.equalsIgnoreCase("L-1")) {
                intent = new Intent(receiver.context, DialogActivity.class);
                intent.setAction("cbIMg3b0ugU=");
            } else {
                intent = new Intent(receiver.context, DialogActivity.class);
                intent.setAction("gjsNwM6GNlWCifwk6Jw3Sg==");
            }
            // NEW_TASK is needed because the context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            receiver.context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
