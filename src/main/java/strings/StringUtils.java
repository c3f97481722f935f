package strings;

public class StringUtils {
    /** The parts one after another, e.g. concat("a", "b") gives "ab". */
    public static String concat(String... parts) {
        // No parts gives "". A null part becomes "null", and a null array throws.
        return String.join("", parts);
    }
}
