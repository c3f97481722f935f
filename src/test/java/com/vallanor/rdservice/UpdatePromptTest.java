package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dialog.UpdateDialog;

/** The update prompt RegisterDeviceTask opens when the server offers a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Builds and fully sets up the activity with the given force flag and server version 1.0.9.
     * The tests use "1" for a forced update and "0" for an optional one.
     */
    private static RDSUpdateActivity open(String force) {
        Intent intent = new Intent(TestHost.app(), RDSUpdateActivity.class)
                .putExtra("rdsIsForceUpdate", force).putExtra("rdsServerVersion", "1.0.9");
        return Robolectric.buildActivity(RDSUpdateActivity.class, intent).setup().get();
    }

    /**
     * Sends both the down and the up event, because a dialog acts on back when a tracked press is
     * released, not on the down event alone.
     */
    private static void pressBack(UpdateDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void forcedUpdateHidesLaterIgnoresBackAndUpdateOpensStore() {
        RDSUpdateActivity activity = open("1");
        UpdateDialog dialog = activity.updateDialog;
        assertTrue(dialog.isShowing());
        assertTrue(dialog.descText.getText().toString().startsWith("Update 1.0.9 is available to download."));
        assertEquals(View.GONE, dialog.cancelButton.getVisibility());
        // A forced update must leave both the dialog and the activity in place when back is
        // pressed.
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.updateButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names this app's own package.
        assertEquals("market://details?id=com.vallanor.rdservice", store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionalUpdateKeepsLaterAndBackCloses() {
        RDSUpdateActivity activity = open("0");
        UpdateDialog dialog = activity.updateDialog;
        assertEquals(View.VISIBLE, dialog.cancelButton.getVisibility());
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingForceFlagStillWiresLater() {
        Intent intent = new Intent(TestHost.app(), RDSUpdateActivity.class).putExtra("rdsServerVersion", "1.0.9");
        RDSUpdateActivity activity = Robolectric.buildActivity(RDSUpdateActivity.class, intent).setup().get();
        activity.updateDialog.cancelButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateLeavesNoEmptyScreenBehindTheStore() {
        RDSUpdateActivity activity = open("1");
        activity.updateDialog.updateButton.performClick();
        // Opening the store also finishes the activity, so coming back from the store shows no
        // empty screen.
        assertTrue(activity.isFinishing());
    }
}
