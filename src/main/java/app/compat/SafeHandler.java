/*
 * A Handler subclass that only forwards its looper and optional callback to Handler's
 * constructors.
 */
package app.compat;

import android.os.Handler;
import android.os.Looper;

public class SafeHandler extends Handler {

    public SafeHandler(Looper looper) {
        super(looper);
    }

    public SafeHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
}
