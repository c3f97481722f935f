/*
 * Runnable posted by RegisterDeviceTask after a 401 result. When run, it starts a fresh
 * registration on the thread pool with the same context and mode, with dialogs on.
 */
package app.device.register;

import android.os.AsyncTask;

public class RegisterRetryTask implements Runnable
{
    public final RegisterDeviceTask task;
    public RegisterRetryTask(RegisterDeviceTask task) {
        this.task = task;
    }

    // Starts a new registration unless another request is still running.
    @Override
    public void run() {
        if (this.task.device != null && !this.task.prefs.isServiceStarted()) {
            new RegisterDeviceTask(this.task.context, this.task.mode, true)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }
}
