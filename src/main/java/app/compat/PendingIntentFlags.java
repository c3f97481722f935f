package app.compat;

import android.app.PendingIntent;
import android.os.Build;

/**
 * On Android S or newer this is FLAG_MUTABLE. On R it is also FLAG_MUTABLE for preview builds with
 * codenames S to Z. Otherwise it is 0.
 */
public final class PendingIntentFlags {

    public static final int MUTABLE_FLAG;

    static {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A single-letter codename from S to Z marks a preview of a newer release
            if (Build.VERSION.CODENAME.length() == 1
                    && Build.VERSION.CODENAME.charAt(0) >= 'S'
                    && Build.VERSION.CODENAME.charAt(0) <= 'Z') {
                flags = PendingIntent.FLAG_MUTABLE;
            }
        }
        MUTABLE_FLAG = flags;

    }
}
