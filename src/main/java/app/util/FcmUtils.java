package app.util;

/**
 * Reads the number fields of a push payload. A missing (null) or non-numeric value throws
 * NumberFormatException, an IllegalArgumentException, which the handler treats as a bad payload.
 */
public class FcmUtils {
    /** The message type, e.g. "1" gives 1. */
    public static int parseMtp(String value) {
        // A leading + or - is accepted but whitespace is not, so "+1" gives 1 while " 1" throws.
        return Integer.parseInt(value);
    }

    public static int parseAction(String value) {
        return Integer.parseInt(value);
    }

    public static int parseSubAction(String value) {
        return Integer.parseInt(value);
    }

    /** The switch code of a parsed value: the value itself. */
    public static int codeOf(int value) {
        // Returns the value unchanged, so switch cases compare against the parsed numbers.
        return value;
    }
}
