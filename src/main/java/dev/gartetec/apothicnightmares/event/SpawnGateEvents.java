/*
 * Gates mob spawns by Tensura EP during spawn finalisation, computing EP once for both checks.
 * Mobs above the pinata threshold get a no-pinata flag, and spawner spawns above the high-EP
 * threshold are cancelled, each behaviour toggled separately in SpawnGateConfig.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.ApothicNightmaresMod;
import dev.gartetec.apothicnightmares.compat.tensura.ReflectiveTensuraEp;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;

import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class SpawnGateEvents {

    /**
     * Boolean persistent-data key set on mobs whose EP exceeds highEpLootPinataThreshold.
     */
    private static final String APOTH_NO_PINATA = "apoth.no_pinata";

    private SpawnGateEvents() {
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        SpawnGateConfig cfg = SpawnGateConfig.get();
        double ep = ReflectiveTensuraEp.effectiveEp(event.getEntity());

        if (cfg.blockHighEpLootPinata) {
            if (ep > cfg.highEpLootPinataThreshold) {
                event.getEntity().getPersistentData().putBoolean(APOTH_NO_PINATA, true);
            } else {
                // Clears any flag already present, so the tag reflects only this spawn's EP while
                // the feature is enabled.
                event.getEntity().getPersistentData().remove(APOTH_NO_PINATA);
            }
        }

        if (!cfg.blockHighEpSpawnerSpawns) {
            return;
        }

        MobSpawnType type = event.getSpawnType();
        // With applyToAnySpawnerType, every type MobSpawnType.isSpawner accepts counts; otherwise
        // only SPAWNER does.
        boolean spawnerLike = cfg.applyToAnySpawnerType ? MobSpawnType.isSpawner(type) : type == MobSpawnType.SPAWNER;
        if (!spawnerLike) {
            return;
        }

        // The comparison is strict, so EP equal to the threshold still spawns.
        if (ep > cfg.highEpThreshold) {
            event.setSpawnCancelled(true);
            ApothicNightmaresMod.LOGGER.debug("Blocked spawner spawn for {} due to EP {} > {}",
                    event.getEntity().getType(), ep, cfg.highEpThreshold);
        }
    }
}
