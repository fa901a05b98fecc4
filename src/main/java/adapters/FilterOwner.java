/*
 * Empty abstract type; SearchFilter's public constructor accepts one and ignores it.
 */
package adapters;

public abstract class FilterOwner {
}
