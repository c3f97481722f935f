/*
 * Appends an exception's toString text to a builder and returns the combined string.
 */
package app.device.register;

public final class ErrorTextBuilder {
    public static String appendException(Exception ex, StringBuilder sb) {
        sb.append(ex.toString());
        return sb.toString();
    }
}
