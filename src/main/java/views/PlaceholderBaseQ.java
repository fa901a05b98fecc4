/*
 * Empty abstract class that declares no fields, methods or constructors.
 */
package views;

public abstract class PlaceholderBaseQ {
}
