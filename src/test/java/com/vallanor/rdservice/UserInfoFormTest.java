package com.vallanor.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceManager;
import app.evdador.UserInfo;
import dialog.UserFormDialog;

/** UserInfoActivity's form: each field's check and text, then RegisterUserTask with the entered details. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoFormTest {
    @Before
    public void setUp() {
        TestHost.reset();
    }

    /**
     * The user info has only its Id set. The action string decides whether the form is shown at
     * all.
     */
    private static UserInfoActivity open(String action) {
        UserInfo info = new UserInfo();
        info.Id = "SYS300201";
        Intent intent = new Intent(TestHost.app(), UserInfoActivity.class).setAction(action).putExtra("USERINFO", info);
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    /**
     * Fills the four fields in form order and then presses OK.
     */
    private static void submit(UserFormDialog form, String name, String phone, String email, String application) {
        EditText[] fields = {form.fullNameEdit, form.contactEdit, form.emailEdit, form.applicationEdit};
        String[] values = {name, phone, email, application};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
            // Clears the previous row's error so the assert reads only this submission's result.
            fields[i].setError(null);
        }
        form.okButton.performClick();
    }

    @Test
    public void formChecksEachFieldThenSendsTheDetails() throws Exception {
        // Any other action finishes the activity at once, without a form.
        assertTrue(open("other").isFinishing());

        UserInfoActivity activity = open("wM0dZnOtUaT3HMRWHqozuQ==");
        UserFormDialog form = activity.userInfoDialog;
        // Each row holds the name, phone, email and application, then the field that must carry
        // the error, then its text. Every field before the failing one is valid, so the first bad
        // field is the one flagged. Refusals are a one-letter name, a digit in a name, 5 or 14
        // digits or letters as a phone, a domain without a dot, and a one-letter application.
        Object[][] refused = {
                {"A", "", "", "", form.fullNameEdit, "please enter valid name"},
                {"Ann 2", "", "", "", form.fullNameEdit, "please enter valid name"},
                {"Ann O'Lee", "12345", "", "", form.contactEdit, "please enter valid phone number"},
                {"Ann O'Lee", "98765432101234", "", "", form.contactEdit, "please enter valid phone number"},
                {"Ann O'Lee", "abcdefg", "", "", form.contactEdit, "please enter valid phone number"},
                {"Ann O'Lee", "9876543210", "ann@example", "", form.emailEdit, "please enter valid email"},
                {"Ann O'Lee", "9876543210", "ann@example.com", "X", form.applicationEdit, "please enter valid application"},
        };
        for (Object[] row : refused) {
            submit(form, (String) row[0], (String) row[1], (String) row[2], (String) row[3]);
            assertEquals(row[5], String.valueOf(((EditText) row[4]).getError()));
            // A refused entry keeps the form open.
            assertTrue(form.isShowing());
        }

        // Spaces around the name are trimmed before sending. A leading + followed by 12 digits
        // passes as a phone.
        submit(form, " Ann O'Lee ", "+919876543210", "ann.lee@example.co.in", "Bank");
        assertNull(form.fullNameEdit.getError());
        assertFalse(form.isShowing());
        assertTrue(activity.isFinishing());
        UserInfo sent = activity.userInfo;
        assertEquals("Ann O'Lee|+919876543210|ann.lee@example.co.in|Bank", sent.UN + "|" + sent.CN + "|" + sent.EM + "|" + sent.AP);
        assertTrue(ShadowToast.showedToast("registering user info.\nPlease do not disconnect device."));
        // The request's timestamp format is a hidden string: the task ends there and says so.
        assertTrue(TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: java.lang.IllegalArgumentException")));
        // The failed task still leaves the service-started flag cleared.
        assertFalse(new DeviceManager(TestHost.app()).isServiceStarted());
    }
}
