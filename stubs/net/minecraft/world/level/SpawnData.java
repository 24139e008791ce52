// Stand-in for Minecraft's SpawnData: the tag of the entity a spawner makes next.
package net.minecraft.world.level;

import net.minecraft.nbt.CompoundTag;

public record SpawnData(CompoundTag entityToSpawn) {
    public CompoundTag getEntityToSpawn() {
        return entityToSpawn;
    }
}
