package app.db;

/**
 * Represents a boolean value that can also be unset.
 */
public enum TriState {
    /**
     * UNSET keeps "never set" apart from an explicit FALSE.
     */
    TRUE, FALSE, UNSET;
}
