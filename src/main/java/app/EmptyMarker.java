/*
 * Final class with no members; it only declares a type.
 */
package app;

public final class EmptyMarker {
}
