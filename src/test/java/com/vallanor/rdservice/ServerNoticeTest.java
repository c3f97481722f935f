package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.register.RegisterDeviceTask;

/** The server's notice, as RegisterDeviceTask opens it from a reply that carries a message and a link. */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticeTest {
    @Test
    public void noticeShowsMessageAndOkOpensLink() {
        TestHost.reset();
        // The notice is opened directly, so no server reply is needed.
        new RegisterDeviceTask(TestHost.app(), "BNnpj5py/fbWZ9hApRRgaw==", true)
                .openServicoActivity("Please update your details", "https://example.com/notice");
        // The task starts ServicoActivity from the application context, so the intent is read from
        // the application's shadow.
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        ServicoActivity activity = Robolectric.buildActivity(ServicoActivity.class, intent).setup().get();
        assertTrue(activity.noticeDialog.isShowing());
        assertEquals("Please update your details", activity.noticeDialog.descText.getText().toString());
        assertEquals(View.GONE, activity.noticeDialog.cancelButton.getVisibility());

        activity.noticeDialog.okButton.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/notice", link.getDataString());
        // OK both opens the link and closes the notice.
        assertTrue(activity.isFinishing());
    }
}
