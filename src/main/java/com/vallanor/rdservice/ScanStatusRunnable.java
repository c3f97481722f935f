/*
 * Acts on one capture status update: statusArgs[0] "3" posts a FingerPositionUpdater to the UI
 * thread, "4" reveals the next-capture button, and other codes do nothing. statusArgs[1] holds the
 * finger name read by the updater.
 */
package com.vallanor.rdservice;

import android.view.View;

public class ScanStatusRunnable implements Runnable {
    public final String[] statusArgs;
    public final RDServiceActivity.CaptureTask captureTask;

    public ScanStatusRunnable(RDServiceActivity.CaptureTask captureTask, String[] args) {
        this.captureTask = captureTask;
        this.statusArgs = args;
    }

    @Override
    public void run() {
        try {
            switch (statusArgs[0]) {
                case "3": // prompt for the finger to place
                    captureTask.activity.runOnUiThread(new FingerPositionUpdater(this));
                    break;
                case "4": // show the next-capture button
                    captureTask.activity.nextCaptureButton.setVisibility(View.VISIBLE);
                    // The static copy keeps the button's visibility apart from this view instance.
                    RDServiceActivity._nextButtonVisibility = View.VISIBLE;
                    break;
            }
        } catch (Exception ignored) {

        }
    }
}
