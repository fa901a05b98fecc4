/*
 * Empty abstract class with no members, fields or methods to inherit.
 */
package im.twogo.godroid.activities;

public abstract class ActivityBaseAlpha {
}
