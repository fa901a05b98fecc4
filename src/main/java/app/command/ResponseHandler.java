/*
 * Callback that receives a response's arguments as varargs strings.
 */
package app.command;

import androidx.annotation.NonNull;

public interface ResponseHandler {
    void handle(@NonNull String... args);
}
