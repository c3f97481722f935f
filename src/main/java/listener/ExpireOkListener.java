package listener;

import android.view.View;

import com.vallanor.rdservice.RDServiceActivity;

/** OK on the activity's expire dialog: dismisses it. */
public class ExpireOkListener implements View.OnClickListener {
    public final RDServiceActivity activity;

    public ExpireOkListener(RDServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Cleared even when no dialog is held, so the flag cannot stay set.
        activity.expireDialogShown = false;
        // The null check lets the back-key path run before any dialog exists.
        if (activity.expireDialog != null) {
            activity.expireDialog.dismiss();
        }
    }
}
