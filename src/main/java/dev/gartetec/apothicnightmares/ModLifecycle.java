/*
 * Runs the mod's one-time startup. It first loads or creates each config file. It then subscribes
 * static handlers to NeoForge.EVENT_BUS, the game-wide bus, for server start, command
 * registration, spawn finalization, deaths and drops, enchantment level queries, grindstone and
 * anvil use, item stacking, incoming damage, entity ticks, block breaking and entity joins. Every
 * config load finishes before any listener is registered.
 */
package dev.gartetec.apothicnightmares;

import dev.gartetec.apothicnightmares.command.ApothicNightmaresTestCommands;
import dev.gartetec.apothicnightmares.compat.EndersurgeCompat;
import dev.gartetec.apothicnightmares.compat.nightmareutils.ApothicBossSkillCompat;
import dev.gartetec.apothicnightmares.config.ApothicBossSkillConfig;
import dev.gartetec.apothicnightmares.config.ApothicBossSpawnConfig;
import dev.gartetec.apothicnightmares.config.CurseGuardConfig;
import dev.gartetec.apothicnightmares.config.ElementalCoreBonusConfig;
import dev.gartetec.apothicnightmares.config.EngravementPowerConfig;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;
import dev.gartetec.apothicnightmares.config.TomeBookshelfStatConfig;
import dev.gartetec.apothicnightmares.config.WorldTierTensuraConfig;
import dev.gartetec.apothicnightmares.event.ApothicBossSpawnEvents;
import dev.gartetec.apothicnightmares.event.CurseEngravementGuardEvents;
import dev.gartetec.apothicnightmares.event.ElementalCoreBonusEvents;
import dev.gartetec.apothicnightmares.event.EndersurgeGuardEvents;
import dev.gartetec.apothicnightmares.event.LootPinataGateEvents;
import dev.gartetec.apothicnightmares.event.NewEngravementPowerEvents;
import dev.gartetec.apothicnightmares.event.SpawnGateEvents;
import dev.gartetec.apothicnightmares.event.WorldTierTensuraEvents;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLifecycle {
    private ModLifecycle() {
    }

    /**
     * Called once from the mod constructor. addListener works out each handler's event type from
     * the parameter of the method reference, so each handler's signature decides which event it
     * receives.
     */
    public static void init(IEventBus modEventBus) {
        ApothicNightmaresMod.LOGGER.info("Initializing {}", ApothicNightmaresMod.MOD_ID);

        // These loads run in sequence before any listener exists, so no handler can fire while its
        // config is still unread.
        SpawnGateConfig.loadOrCreate();
        ApothicBossSpawnConfig.loadOrCreate();
        ApothicBossSkillConfig.loadOrCreate();
        WorldTierTensuraConfig.loadOrCreate();
        CurseGuardConfig.loadOrCreate();
        EngravementPowerConfig.loadOrCreate();
        ElementalCoreBonusConfig.loadOrCreate();
        TomeBookshelfStatConfig.loadOrCreate();

        // Both server-starting hooks run their compat setup here. Listeners for the same event at
        // the same priority are called in the order they are registered.
        NeoForge.EVENT_BUS.addListener(EndersurgeCompat::onServerStarting);
        NeoForge.EVENT_BUS.addListener(ApothicBossSkillCompat::onServerStarting);
        NeoForge.EVENT_BUS.addListener(ApothicNightmaresTestCommands::onRegisterCommands);
        // Three handlers share the spawn-finalize event and run in this order: spawn gate, then
        // boss spawn, then world tier.
        NeoForge.EVENT_BUS.addListener(SpawnGateEvents::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(ApothicBossSpawnEvents::onFinalizeSpawn);
        NeoForge.EVENT_BUS.addListener(WorldTierTensuraEvents::onFinalizeSpawn);
        // The death and drops handlers come from the same class.
        NeoForge.EVENT_BUS.addListener(LootPinataGateEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(LootPinataGateEvents::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(EndersurgeGuardEvents::onGetEnchantmentLevel);
        // All four curse guard hooks come from one class: grindstone placement, grindstone take,
        // anvil update, and stacking one item onto another.
        NeoForge.EVENT_BUS.addListener(CurseEngravementGuardEvents::onGrindstonePlace);
        NeoForge.EVENT_BUS.addListener(CurseEngravementGuardEvents::onGrindstoneTake);
        NeoForge.EVENT_BUS.addListener(CurseEngravementGuardEvents::onAnvilUpdate);
        NeoForge.EVENT_BUS.addListener(CurseEngravementGuardEvents::onItemStackedOnOther);
        // The engravement power handlers cover incoming damage, per-tick upkeep, block breaking
        // and entities joining a level.
        NeoForge.EVENT_BUS.addListener(NewEngravementPowerEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(NewEngravementPowerEvents::onLivingTick);
        NeoForge.EVENT_BUS.addListener(NewEngravementPowerEvents::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(NewEngravementPowerEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(ElementalCoreBonusEvents::onLivingTick);
    }
}
