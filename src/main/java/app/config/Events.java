/*
 * Combines the lifecycle and callback contracts into one interface, adding nothing.
 */
package app.config;

import app.callback.Callback;

public interface Events extends Lifecycle, Callback {
}
