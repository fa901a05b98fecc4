/*
 * Turns a response command name and its optional arguments into a ParseResult.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ResponseParser {
    public abstract @NonNull ParseResult parse(
            @NonNull String command,
            @Nullable String[] args);
}
