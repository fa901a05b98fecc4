/*
 * Request failure for a protocol-level problem; the one-argument form leaves the cause null.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ProtocolException extends RequestException {
    public ProtocolException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(@NonNull String message) {
        this(message, null);
    }
}
