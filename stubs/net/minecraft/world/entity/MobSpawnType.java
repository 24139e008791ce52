// Stand-in for Minecraft's MobSpawnType.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    SPAWNER,
    TRIAL_SPAWNER;

    public static boolean isSpawner(MobSpawnType type) {
        return type == SPAWNER || type == TRIAL_SPAWNER;
    }
}
