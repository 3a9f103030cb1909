/*
 * Holds callbacks for one value type and passes each notified value to every registered listener,
 * in the order they were added.
 */
package app.listener;

import java.util.ArrayList;

public class ListenerList<Type> {
    private ArrayList<ValueListener<Type>> listeners;

    public void addListener(ValueListener<Type> listener) {
        // The list is created on the first add and dropped on clear, so notifying with no
        // listeners registered does nothing.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    public void notifyListeners(Type t) {
        if (listeners == null)
            return;

        for (ValueListener<Type> listener : listeners) {
            listener.accept(t);
        }
    }

}
