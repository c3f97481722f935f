/*
 * Hosts message dialogs over an empty layout. A "message" extra shows an FcmDialog with only OK,
 * which stops SecureService and ends the process. A matching intent action instead reads an
 * FcmPayload extra, briefly wakes the screen and shows a dialog whose OK hands the payload to
 * FcmMessageHandler. It then plays the default notification sound. The two checks are independent
 * of each other.
 */
package com.vallanor.rdservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import app.fcm.FcmMessageHandler;
import app.fcm.FcmPayload;
import app.permission.BasePermissionActivity;
import com.vallanor.rdservice.sslservice.SecureService;
import dialog.FcmDialog;

public class NotificationMsgActivity extends BasePermissionActivity {
    public String message = "";
    public FcmDialog messageDialog;
    /**
     * Stays null when the extra is absent or is not an FcmPayload; the OK handler checks for null
     * before using it.
     */
    public FcmPayload payload;

    @Override
    public void onPermissionsGranted(int requestCode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        try {
            if (getIntent() != null) {
                if (getIntent().hasExtra("message")) {
                    message = getIntent().getStringExtra("message");
                    messageDialog = new FcmDialog(this);
                    messageDialog.show();
                    messageDialog.descText.setText(message);
                    // Only OK is offered, so the sole way out of this dialog ends the process.
                    messageDialog.cancelButton.setVisibility(View.GONE);
                    messageDialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (messageDialog != null)
                                    messageDialog.dismiss();
                                stopService(new Intent(NotificationMsgActivity.this, SecureService.class));
                                // System.exit ends the whole process, not just this activity.
                                System.exit(0);
                            } catch (Exception ignored) {
                            }

                        }
                    });
                }
            }

            String action = getIntent().getAction();
            // The action is compared without regard to case; a null action skips this branch.
            if (action != null && action.equalsIgnoreCase("WSpPlQl7yhSLBqBkUVJFxZyGu3jKbbgs")) {
                try {
                    // An extra of the wrong type throws ClassCastException, which is caught,
                    // leaving payload null; the dialog still shows, but OK then only closes it.
                    payload = (FcmPayload) getIntent().getSerializableExtra("FCM_PAYLOAD");
                } catch (Exception ignored) {
                }
                showNotificationDialog();
            }
        } catch (Exception ignored) {

        }
    }

    public final void showNotificationDialog() {
        try {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; the lock is released
            // right after, so the 10000 ms timeout only caps it if release is not reached.
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wakeLock.acquire(10000);
            wakeLock.release();
        } catch (Exception ignored) {
        }
        try {
            messageDialog = new FcmDialog(this);
            messageDialog.show();
            messageDialog.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (payload != null) {
                            // An "ActionPerform" extra suppresses the action, so OK then only
                            // closes the dialog.
                            if (!getIntent().hasExtra("ActionPerform")) {
                                new FcmMessageHandler().handleAction(payload, NotificationMsgActivity.this);
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                    // Runs after any IllegalArgumentException from handleAction, so the dialog
                    // always closes; other exceptions are not caught here.
                    messageDialog.dismiss();
                    finish();
                }
            });
            messageDialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (messageDialog != null)
                            messageDialog.dismiss();
                        finish();
                    } catch (Exception ignored) {

                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // If the dialog could not be built, this returns before the sound plays.
            return;
        }
        try {
            Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
            // MediaPlayer.create returns null on failure, making start throw into the catch; on
            // success the player releases itself when playback completes.
            MediaPlayer player = MediaPlayer.create(this, notification);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception ignored) {
        }
    }
}
