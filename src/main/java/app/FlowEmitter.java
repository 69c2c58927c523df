/*
 * Accepts one emitted value together with a continuation object.
 */
package app;

public interface FlowEmitter {
    Object emit(Object value, Object continuation);
}
