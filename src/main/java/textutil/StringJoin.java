package textutil;

public class StringJoin {
    /** The parts joined without a separator, e.g. join("a", "b", "c") gives "abc". */
    public static String join(String... parts) {
        // No parts gives "". A null part becomes "null", and a null array throws.
        return String.join("", parts);
    }
}
