/*
 * An empty abstract class with no fields or methods, which subclasses can extend as a shared type.
 */
package adapters;

public abstract class ItemMarker {
}
