package check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** The on-handset root check: 0 when no sign of root is found, else the code of the first finding. */
public class RootDetector {
    /**
     * The checks run in code order and stop at the first finding. 0 means none found, so no code
     * may be 0.
     */
    public static final int SU_BINARY = 1, TEST_KEYS = 2, ROOT_APP = 3, SU_COMMAND = 4;
    private static final RootDetector INSTANCE = new RootDetector();
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/app/Superuser.apk"};
    private static final String[] ROOT_APPS = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser", "com.thirdparty.superuser",
            "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root"};

    public static RootDetector getInstance() {
        return INSTANCE;
    }

    public int checkRoot(Context context) {
        for (String path : SU_PATHS) {
            // Existence alone counts, whether or not the file can be read or run.
            if (new File(path).exists()) {
                return SU_BINARY;
            }
        }
        // A null TAGS counts as no finding.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return TEST_KEYS;
        }
        for (String pkg : ROOT_APPS) {
            try {
                // NameNotFoundException means the package is absent. Any listed package that is
                // installed counts as a finding.
                context.getPackageManager().getPackageInfo(pkg, 0);
                return ROOT_APP;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        Process process = null;
        try {
            // Any output line from which means su is on the path. A failed exec or read counts as
            // no finding.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                return SU_COMMAND;
            }
        } catch (Exception ignored) {
        } finally {
            if (process != null) {
                // The child process is destroyed whether or not it produced output.
                process.destroy();
            }
        }
        return 0;
    }

    /**
     * Codes other than 1 to 4, including 0, give the not-rooted text.
     */
    public String messageFor(int code) {
        switch (code) {
            case SU_BINARY: return "This is root handset (su binary found). RDService will not work on this handset.";
            case TEST_KEYS: return "This is root handset (test-keys build). RDService will not work on this handset.";
            case ROOT_APP: return "This is root handset (root manager app installed). RDService will not work on this handset.";
            case SU_COMMAND: return "This is root handset (su command found). RDService will not work on this handset.";
            default: return "Handset is not rooted.";
        }
    }
}
