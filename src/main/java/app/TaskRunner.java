/*
 * Contract for a single dispatch call that takes a FlowEmitter and a callback and returns an
 * object.
 */
package app;

public interface TaskRunner {
    Object dispatch(FlowEmitter emitter, Object callback);
}
