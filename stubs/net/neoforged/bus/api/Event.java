// Stand-in for NeoForge's Event base class; remembers cancellation for ICancellableEvent.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
