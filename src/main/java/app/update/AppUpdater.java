package app.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUpdater {
    /** Opens the app's store page, as the update dialog's Update button does; ignored without a store. */
    public static void start(Context context) {
        try {
            // NEW_TASK is set because startActivity from a non-Activity context throws without it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vallanor.rdservice"));
            // The context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no app to handle market: links this throws ActivityNotFoundException, which is
            // ignored.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
