/*
 * Abstract base type that declares no members, fields or behaviour.
 */
package fragments;

public abstract class FragmentBase {
}
