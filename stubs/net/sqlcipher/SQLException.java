/*
 * Stand-in for the encrypted-SQLite library's SQLException (unchecked), which its database throws
 * for a statement that fails.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
