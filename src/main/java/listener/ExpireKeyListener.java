package listener;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.vallanor.rdservice.RDServiceActivity;

/** Back on the activity's expire dialog dismisses it as OK does; every key is consumed. */
public class ExpireKeyListener implements DialogInterface.OnKeyListener {
    public final RDServiceActivity activity;

    public ExpireKeyListener(RDServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Passes a null View, which ExpireOkListener never reads.
            new ExpireOkListener(activity).onClick(null);
        }
        // Consuming every key also blocks the dialog's default back handling.
        return true;
    }
}
