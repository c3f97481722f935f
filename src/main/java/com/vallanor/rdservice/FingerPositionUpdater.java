/*
 * Runs on the UI thread to prompt for a finger. It maps the finger name in statusArgs[1] of its
 * ScanStatusRunnable to one of ten finger images on the capture activity. It hides all images and
 * reveals the chosen one, or shows all ten for an unrecognized name. It then writes a prompt built
 * from the same name into the status view.
 */
package com.vallanor.rdservice;

import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

public class FingerPositionUpdater implements Runnable {

    /**
     * Gives both the finger name and, through captureTask.activity, the views this runnable
     * changes.
     */
    public final ScanStatusRunnable scanStatusRunnable;

    public FingerPositionUpdater(ScanStatusRunnable scanStatusRunnable) {
        this.scanStatusRunnable = scanStatusRunnable;
    }

    @Override
    public void run() {
        int fingerIndex;
        // The right hand maps to 0 to 4 and the left to 5 to 9; these numbers only feed the second
        // switch. Matching is case-sensitive, so "right_index" falls to -1.
        switch (scanStatusRunnable.statusArgs[1]) {
            case "RIGHT_LITTLE":
                fingerIndex = 0;
                break;
            case "RIGHT_MIDDLE":
                fingerIndex = 1;
                break;
            case "RIGHT_INDEX":
                fingerIndex = 2;
                break;
            case "RIGHT_THUMB":
                fingerIndex = 3;
                break;
            case "RIGHT_RING":
                fingerIndex = 4;
                break;

            case "LEFT_LITTLE":
                fingerIndex = 5;
                break;
            case "LEFT_MIDDLE":
                fingerIndex = 6;
                break;
            case "LEFT_INDEX":
                fingerIndex = 7;
                break;
            case "LEFT_THUMB":
                fingerIndex = 8;
                break;
            case "LEFT_RING":
                fingerIndex = 9;
                break;

            default:
                fingerIndex = -1;
                break;
        }
        ImageView imgViewHighlight;
        // Each case calls hideFingerImages first, so only the chosen image is visible once it is
        // shown after the switch.
        switch (fingerIndex) {

            case 0:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.rightLittleImage;
                break;
            case 1:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.rightMiddleImage;
                break;
            case 2:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.rightIndexImage;
                break;
            case 3:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.rightThumbImage;
                break;
            case 4:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.rightRingImage;
                break;

            case 5:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.leftLittleImage;
                break;
            case 6:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.leftMiddleImage;
                break;
            case 7:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.leftIndexImage;
                break;
            case 8:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.leftThumbImage;
                break;
            case 9:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.leftRingImage;
                break;
            // Covers -1, including "UNKNOWN". Nine images are shown one at a time, each in its own
            // try so one failure does not stop the rest. The right thumb is left to the shared
            // setVisibility below, so all ten end up visible.
            default:
                this.scanStatusRunnable.captureTask.activity.hideFingerImages();
                try {
                    this.scanStatusRunnable.captureTask.activity.leftLittleImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.leftRingImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.leftMiddleImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.leftIndexImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.leftThumbImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.rightLittleImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.rightRingImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.rightMiddleImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                try {
                    this.scanStatusRunnable.captureTask.activity.rightIndexImage.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
                imgViewHighlight = this.scanStatusRunnable.captureTask.activity.rightThumbImage;
                break;
        }
        try {
            // A null or failing view only skips the highlight; the status text below is still set.
            imgViewHighlight.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
        // Example: "LEFT_RING" becomes "left ring finger" and the prompt "Place left ring finger
        // on scanner"; "unknown" in any case gives "Place any finger on scanner". Locale.ENGLISH
        // keeps the lowercasing the same on every device locale.
        String finger = scanStatusRunnable.statusArgs[1].equalsIgnoreCase("UNKNOWN") ? "any finger" :
                scanStatusRunnable.statusArgs[1].replaceAll("_", " ").toLowerCase(Locale.ENGLISH) + " finger";
        scanStatusRunnable.captureTask.activity.statusView.setText(String.format("Place %s on scanner", finger));
    }
}
