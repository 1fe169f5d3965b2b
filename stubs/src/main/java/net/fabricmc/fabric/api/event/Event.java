// Stand-in for Fabric API's Event: listeners called in registration order through invoker().
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Stand-in: forgets every listener of every event (a new host starts fresh). */
    public static void clearAll() {
        synchronized (ALL) {
            for (Event<?> e : ALL) e.listeners.clear();
        }
    }
}
