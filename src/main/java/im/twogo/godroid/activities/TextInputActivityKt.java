/*
 * Holds private copies of the intent-extra key, the saved-state key and the 120-character limit
 * that TextInputActivity spells out inline.
 */
package im.twogo.godroid.activities;

public final class TextInputActivityKt {
    private static final String EXTRA_STARTING_TEXT = "extra_starting_text";
    private static final String SAVED_ENTERED_TEXT = "saved_state_entered_text";
    private static final int MAX_CHARS = 120;
}
