/*
 * Declares an empty abstract class with no fields or methods.
 */
package im.twogo.godroid.activities;

public abstract class ActivityBase {
}
