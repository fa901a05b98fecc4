/*
 * Checked exception type that pairs a database failure message with its cause.
 */
package app.database;

public final class DatabaseException extends Throwable {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
