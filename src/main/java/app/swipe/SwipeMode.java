/*
 * Swipe modes. AutomaticAndManual counts as both automatic and manual, and isEnabled is true for
 * every mode except None.
 */
package app.swipe;

public enum SwipeMode {

    AutomaticAndManual,
    Automatic,
    Manual,
    None;

    public boolean isEnabled() {
        return isAutomatic() || isManual();
    }

    public boolean isAutomatic() {
        return this == AutomaticAndManual || this == Automatic;
    }

    public boolean isManual() {
        return this == AutomaticAndManual || this == Manual;
    }

}
