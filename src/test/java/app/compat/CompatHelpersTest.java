package app.compat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** On SDK 35 the mutable flag is FLAG_MUTABLE; SafeHandler hands its messages to the callback it is given. */
@RunWith(RobolectricTestRunner.class)
public class CompatHelpersTest {

    @Test
    public void mutableFlagAndHandlerCallback() {
        assertEquals(PendingIntent.FLAG_MUTABLE, PendingIntentFlags.MUTABLE_FLAG);

        List<Integer> handled = new ArrayList<>();
        // The callback records each message's what value.
        SafeHandler handler = new SafeHandler(Looper.getMainLooper(), msg -> handled.add(msg.what));
        handler.sendEmptyMessage(7);
        // The main looper is paused under Robolectric. Without idling it, the message never
        // reaches the callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(7), handled);
    }
}
