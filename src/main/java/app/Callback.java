/*
 * Single-method callback interface whose call accepts an object of any type.
 */
package app;

public interface Callback {
   void call(Object obj);
}
