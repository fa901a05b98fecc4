/*
 * Outcome of a purchase query: success or internal error.
 */
package app.billing3;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResultCode {
    SUCCESS, ERROR_INTERNAL;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
