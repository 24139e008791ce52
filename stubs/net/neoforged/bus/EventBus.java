// Stand-in for NeoForge's event bus: finds each listener's event type as NeoForge does (typetools) and delivers by type.
package net.neoforged.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("Could not resolve the event type of " + listener);
        }
        listeners.add(new Listener(type, (Consumer<Event>) listener));
    }

    /**
     * Listeners get the event in registration order with no priorities, and later listeners still
     * run after one cancels it, unlike NeoForge.
     */
    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                listener.consumer().accept(event);
            }
        }
        return event;
    }
}
