/*
 * Empty final class with no fields or methods, holding no state.
 */
package androidx.savedstate;

public final class a$b {}
