/*
 * Failure reported to a Request callback with an optional message and cause. It extends Throwable
 * directly, not Exception, so catch (Exception e) blocks do not catch it; it keeps its own copies
 * of message and cause and returns them from the overridden getters.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RequestException extends Throwable {

    @Nullable
    public final String message;
    @Nullable
    public final Throwable cause;

    @Override
    @Nullable public String getMessage() {
        return message;
    }

    @Override
    @Nullable public Throwable getCause() {
        return cause;
    }

    public RequestException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
        this.message = message;
        this.cause = cause;
    }

    public RequestException(@NonNull String message) {
        this(message, (Throwable) null);
    }

    public RequestException() {
        this(null, (Throwable) null);
    }
}
