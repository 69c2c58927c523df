/*
 * Lets one object be attached to another of the same type.
 */
package app;

public interface Attachable {
    void attach(Attachable attachable);
}
