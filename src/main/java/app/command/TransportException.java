/*
 * Request failure for a transport problem; the one-argument form leaves the cause null.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TransportException extends RequestException {

    public TransportException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public TransportException(@NonNull String message) {
        this(message, null);
    }
}
