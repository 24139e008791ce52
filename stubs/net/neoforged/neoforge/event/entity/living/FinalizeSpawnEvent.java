// Stand-in for NeoForge's FinalizeSpawnEvent: a mob about to spawn, and how.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's event, not cancellable here and carries no level or position.
 */
public class FinalizeSpawnEvent extends Event {
    private final Mob mob;
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, MobSpawnType spawnType) {
        this.mob = mob;
        this.spawnType = spawnType;
    }

    public Mob getEntity() {
        return mob;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
