/*
 * On a server-side death, marks the entity's persistent data with APOTH_NO_PINATA when its
 * effective Tensura EP is above the configured threshold. The drops handler then removes the
 * marker if it is present. The marker is only written when cfg.blockHighEpLootPinata is on.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.compat.tensura.ReflectiveTensuraEp;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;

import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class LootPinataGateEvents {
    private static final String APOTH_NO_PINATA = "apoth.no_pinata";

    private LootPinataGateEvents() {
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        SpawnGateConfig cfg = SpawnGateConfig.get();
        if (!cfg.blockHighEpLootPinata) return;
        if (event.getEntity().level().isClientSide()) return;

        double ep = ReflectiveTensuraEp.effectiveEp(event.getEntity());
        // The comparison is strict, so an entity whose EP equals the threshold is not marked.
        if (ep > cfg.highEpLootPinataThreshold) {
            event.getEntity().getPersistentData().putBoolean(APOTH_NO_PINATA, true);
        }
    }

    public static void onLivingDrops(LivingDropsEvent event) {
        // The marker is removed once drops are handled, so it does not remain in the entity's
        // persistent data.
        if (event.getEntity().getPersistentData().contains(APOTH_NO_PINATA)) {
            event.getEntity().getPersistentData().remove(APOTH_NO_PINATA);
        }
    }
}
