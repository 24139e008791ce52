// Stand-in for Minecraft's BaseSpawner: which entity type a spawner makes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

public class BaseSpawner {
    private SpawnData nextSpawnData;

    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        getOrCreateNextSpawnData(level, random, pos).getEntityToSpawn().putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /**
     * Level, random and pos are ignored here, while Minecraft may draw a weighted spawn potential.
     */
    private SpawnData getOrCreateNextSpawnData(Level level, RandomSource random, BlockPos pos) {
        if (nextSpawnData == null) {
            nextSpawnData = new SpawnData(new CompoundTag());
        }
        return nextSpawnData;
    }
}
