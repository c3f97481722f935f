/*
 * Handles the outcome of a location settings check for an activity. When the user can fix the
 * settings, it launches the resolution screen through that activity, so the result comes back to
 * the activity's own result handling. Every other outcome is ignored.
 */
package app.device;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Objects;

public class LocationResultHandler implements ResultCallback<Result> {
    public final Activity activity;
    public LocationResultHandler(DeviceManager deviceManager, Activity activity) {
        this.activity = activity;
    }
    @Override
    public void onResult(Result res) {
        final Status status = res.getStatus();
        switch (status.getStatusCode()) {
            // RESOLUTION_REQUIRED is the only status acted on, and it has a resolution intent. Its
            // result returns to the activity with request code 70.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    PendingIntent resolution = status.getResolution();
                    if (resolution != null) {
                        Objects.requireNonNull(resolution, "null reference");
                        this.activity.startIntentSenderForResult(resolution.getIntentSender(), 70, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
        }
    }
}
