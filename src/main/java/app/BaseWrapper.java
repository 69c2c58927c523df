/*
 * Public class that declares no fields or methods of its own.
 */
package app;

public class BaseWrapper {
}
