/*
 * Method-free interface that types can implement as a tag.
 */
package app;

public interface CallbackMarker {
    // Marker
}
