/*
 * Marker interface with no methods, used as the declared type of a holder's click binding.
 */
package app;

public interface ClickTarget {
}
