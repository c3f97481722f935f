package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The message screen shows a pushed message in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreenTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    private NotificationMsgActivity open(Intent intent) {
        NotificationMsgActivity screen = Robolectric.buildActivity(NotificationMsgActivity.class,
                intent.setClass(TestHost.app(), NotificationMsgActivity.class)).setup().get();
        // Runs what creation posted, so the dialog is up before the checks.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void messageExtraIsShownInDialog() {
        NotificationMsgActivity screen = open(new Intent().putExtra("message", "System activated."));
        // assertSame: the dialog on screen is the activity's own field, not some other one.
        assertSame(screen.messageDialog, ShadowDialog.getLatestDialog());
        assertTrue(screen.messageDialog.isShowing());
        assertEquals("System activated.", screen.messageDialog.descText.getText().toString());
        // A pushed message offers only OK.
        assertEquals(View.GONE, screen.messageDialog.cancelButton.getVisibility());
    }
}
