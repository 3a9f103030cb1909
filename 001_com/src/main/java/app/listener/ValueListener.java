/*
 * Single-method callback that receives one value; ListenerList invokes it.
 */
package app.listener;

public interface ValueListener<Type> {
    void accept(Type t);
}
