package common;

import android.content.SharedPreferences;

public class PrefsUtil {
    public static void saveString(SharedPreferences prefs, String key, String value) {
        // apply() returns nothing and writes to disk asynchronously.
        prefs.edit().putString(key, value).apply();
    }
}
