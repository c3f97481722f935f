/*
 * Holds one static Marker reference, null by default; the holder cannot be instantiated.
 */
package app.marker;

@Deprecated
public class DeprecatedHolder {
    public static Marker instance;

    public interface Marker {
    }

    private DeprecatedHolder() {}
}
