/*
 * Names four choices of which system-bar insets to apply, with a Kotlin EnumEntries list of them
 * built once.
 */
package im.twogo.godroid.activities;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EdgeToEdgeInsets {
    NONE,
    ONLY_SYSTEM_BAR,
    ONLY_NAVIGATION_BAR,
    BOTH;

    private static final EnumEntries<EdgeToEdgeInsets> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<EdgeToEdgeInsets> getEntries() {
        return $ENTRIES;
    }
}
