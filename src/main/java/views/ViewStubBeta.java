/*
 * Declares an abstract class with no fields, methods or constructors of its own.
 */
package views;

public abstract class ViewStubBeta {}
