// Stand-in for NeoForge's LivingDropsEvent.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lacks NeoForge's drops list and damage source.
 */
public class LivingDropsEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;

    public LivingDropsEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
