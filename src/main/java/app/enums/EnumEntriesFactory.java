/*
 * Wraps an enum's constant array in an EnumEntriesList, which keeps the same array reference
 * instead of a copy.
 */
package app.enums;

import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntriesFactory {

    public static final EnumEntries create(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntriesList(entries);
    }

}
