package app.logging;

import app.device.DeviceManager;
import app.device.register.ErrorTextBuilder;

public class ErrorLogger {
    /** Writes the builder's text followed by the exception to the day's error log. */
    public static void log(Exception e, StringBuilder sb, DeviceManager dm) {
        // The text is built before the write, so a null dm throws NullPointerException and nothing
        // is logged.
        dm.writeErrorLog(ErrorTextBuilder.appendException(e, sb));
    }
}
