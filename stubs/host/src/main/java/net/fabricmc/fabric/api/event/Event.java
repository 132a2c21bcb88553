// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps listeners in order and
// hands out an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /**
     * @param invokerFactory gets the live listener list and returns a T that calls every
     *                       listener in it, in order
     */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
    }

    /** Returns a T that calls every registered listener in registration order. */
    public T invoker() {
        return invoker;
    }

    /** Host-side: how many listeners are registered. */
    public int listenerCount() {
        return listeners.size();
    }
}
