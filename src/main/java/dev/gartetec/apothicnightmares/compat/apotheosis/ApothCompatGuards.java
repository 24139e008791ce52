/*
 * Keeps high-EP entities out of spawners and loot pinatas, and offers a fallback path for
 * summoning invader bosses. EP values come from ReflectiveTensuraEp, and toggles and thresholds
 * come from SpawnGateConfig.get() on each call. A spawner's entity id comes either from the
 * spawn-egg type or from BaseSpawner's private getOrCreateNextSpawnData, called by reflection,
 * whose entity tag holds an "id". A blocked type is replaced with a pig. Block decisions are
 * cached per id, and the cache is never cleared here.
 */
package dev.gartetec.apothicnightmares.compat.apotheosis;

import dev.gartetec.apothicnightmares.compat.tensura.ReflectiveTensuraEp;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;
import dev.gartetec.apothicnightmares.event.ApothicBossSpawnEvents;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ApothCompatGuards {
    /**
     * computeIfAbsent fills this with one verdict per entity id, using the threshold in force at
     * that time. If the threshold changes later, ids already checked keep their old verdict.
     */
    private static final Map<ResourceLocation, Boolean> SPAWNER_TYPE_BLOCK_CACHE = new ConcurrentHashMap<>();
    /**
     * The resolved Method is shared by all threads, and the failure flag below stops further
     * lookups after the first error.
     */
    private static volatile Method getOrCreateNextSpawnDataMethod;
    private static volatile boolean spawnDataReflectionFailed = false;

    private ApothCompatGuards() {}

    public static boolean shouldBlockPinata(LivingEntity living) {
        SpawnGateConfig cfg = SpawnGateConfig.get();
        if (!cfg.blockHighEpLootPinata) {
            return false;
        }

        // Strictly greater: with a threshold of 1000, an entity at exactly 1000 EP is not blocked.
        return ReflectiveTensuraEp.effectiveEp(living) > cfg.highEpLootPinataThreshold;
    }

    // Replaces a blocked spawner entity with a pig; returns true when it did so.
    public static boolean enforceSpawnerPigFallback(BaseSpawner spawner, ServerLevel level, BlockPos pos) {
        // Null if reflection failed, the spawner had no data, or the tag held no parsable id. In
        // each case the spawner is left unchanged.
        ResourceLocation id = spawnerEntityId(spawner, level, pos);
        if (id == null) {
            return false;
        }

        if (!shouldBlockSpawnerType(id, level)) {
            return false;
        }

        spawner.setEntityId(EntityType.PIG, level, level.random, pos);
        return true;
    }

    public static boolean enforceSpawnerEggSet(BaseSpawner spawner, EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        // The spawn-egg path gets the id directly from the registry, so it needs no reflection.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id != null && shouldBlockSpawnerType(id, level)) {
            spawner.setEntityId(EntityType.PIG, level, random, pos);
            return true;
        }

        return false;
    }

    /**
     * Handles only boss ids whose path contains "otherworlder" or "charybdis" and that name a
     * registered entity type. Each failed check returns false and spawns nothing.
     */
    public static boolean trySpawnBossEntityFallback(CommandSourceStack src, Vec3 pos, ResourceLocation bossId) {
        if (bossId == null) {
            return false;
        }

        String path = bossId.getPath();
        if (!(path.contains("otherworlder") || path.contains("charybdis"))) {
            return false;
        }

        Optional<EntityType<?>> typeOpt = BuiltInRegistries.ENTITY_TYPE.getOptional(bossId);
        if (typeOpt.isEmpty()) {
            return false;
        }

        if (!(src.getLevel() instanceof ServerLevel level)) {
            return false;
        }

        // The summoner is the command's player, or else the nearest player within 64 blocks of
        // pos. With neither, nothing spawns.
        Player summoner = src.getEntity() instanceof Player p ? p : src.getLevel().getNearestPlayer(pos.x, pos.y, pos.z, 64.0, false);
        if (summoner == null) {
            return false;
        }

        EntityType<?> rawType = typeOpt.get();
        // create may give null or a non-Mob; instanceof rejects both.
        if (!(rawType.create(level) instanceof Mob mob)) {
            return false;
        }

        // Spawns with a random yaw in [0, 360) and zero pitch.
        mob.moveTo(pos.x, pos.y, pos.z, level.random.nextFloat() * 360.0F, 0.0F);
        boolean applied = ApothicBossSpawnEvents.tryApplyInvaderBoss(mob, summoner);
        // The mob enters the world only after tryApplyInvaderBoss accepts it, so a rejected mob is
        // dropped without being added.
        if (!applied) {
            return false;
        }

        level.addFreshEntityWithPassengers(mob);
        return true;
    }

    private static ResourceLocation spawnerEntityId(BaseSpawner spawner, ServerLevel level, BlockPos pos) {
        try {
            Method m = resolveSpawnerDataMethod();
            if (m == null) {
                return null;
            }

            Object data = m.invoke(spawner, level, level.random, pos);
            if (data == null) {
                return null;
            }

            // Resolved by name on the runtime class at each call; this lookup is not cached.
            Method getEntityToSpawn = data.getClass().getMethod("getEntityToSpawn");
            Object tagObj = getEntityToSpawn.invoke(data);
            if (!(tagObj instanceof CompoundTag tag)) {
                return null;
            }

            String id = tag.getString("id");
            // tryParse returns null for text that is not a valid resource location instead of
            // throwing.
            return ResourceLocation.tryParse(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Looks up the private spawn-data accessor once; remembers failure so it is not retried.
    private static Method resolveSpawnerDataMethod() {
        if (spawnDataReflectionFailed) {
            return null;
        }

        // Two threads may resolve the method at the same time; each stores an equivalent Method.
        if (getOrCreateNextSpawnDataMethod != null) {
            return getOrCreateNextSpawnDataMethod;
        }

        try {
            Method m = BaseSpawner.class.getDeclaredMethod("getOrCreateNextSpawnData", Level.class, RandomSource.class, BlockPos.class);
            m.setAccessible(true);
            getOrCreateNextSpawnDataMethod = m;
            return m;
        } catch (Exception ignored) {
            // Failure is remembered, so a missing method costs one exception in total, not one per
            // spawner tick.
            spawnDataReflectionFailed = true;
            return null;
        }
    }

    private static boolean shouldBlockSpawnerType(ResourceLocation entityId, Level level) {
        SpawnGateConfig cfg = SpawnGateConfig.get();
        if (!cfg.blockHighEpSpawnerSpawns) {
            return false;
        }

        // The first query for an id runs isHighEpType, which creates a throwaway entity in the
        // given level just to read its max EP.
        return SPAWNER_TYPE_BLOCK_CACHE.computeIfAbsent(entityId, id -> isHighEpType(id, level, cfg.highEpThreshold));
    }

    private static boolean isHighEpType(ResourceLocation entityId, Level level, double threshold) {
        Optional<EntityType<?>> opt = BuiltInRegistries.ENTITY_TYPE.getOptional(entityId);
        if (opt.isEmpty()) {
            return false;
        }

        EntityType<?> type = opt.get();
        // Types that do not produce a LivingEntity, and types whose create returns null, are never
        // blocked.
        if (!(type.create(level) instanceof LivingEntity living)) {
            return false;
        }

        double maxEp = ReflectiveTensuraEp.getMaxEp(living);
        return maxEp > threshold;
    }
}
