/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.contacts;

public abstract class FeatureFlagsBase {

}
