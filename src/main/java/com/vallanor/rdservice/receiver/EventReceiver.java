/*
 * On any broadcast, unless the device manager reports the service as started, calls
 * deleteOldLogs(15) and starts a RegisterDeviceTask on the thread pool; errors are swallowed.
 */
package com.vallanor.rdservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.device.DeviceManager;
import app.device.register.RegisterDeviceTask;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            DeviceManager deviceManager = new DeviceManager(context);
            if (deviceManager.isServiceStarted()) return;

            deviceManager.deleteOldLogs(15);
            new RegisterDeviceTask(context, "BNnpj5py/fbWZ9hApRRgaw==", false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
        }
    }

}
