/*
 * Empty abstract base type that declares no members of its own.
 */
package app;

public abstract class BaseMarker {
}
