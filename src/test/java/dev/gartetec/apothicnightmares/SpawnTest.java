/*
 * Exercises the spawn-time rules: the high-EP gate on FinalizeSpawnEvent, the turning of spawns
 * into invader bosses with a grade roll, and the spawner guards that swap a high-EP spawner's
 * entity for a pig. Recorder registers itself as the invader for one entity type and remembers the
 * last mob it set up, which is how tests see which invader was chosen. A config is changed by
 * writing its file and reloading just that config. Under the default thresholds, 10000 max EP
 * still passes a spawner and 10001 does not.
 */
package dev.gartetec.apothicnightmares;

import static net.minecraft.world.entity.MobSpawnType.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.gartetec.apothicnightmares.compat.apotheosis.ApothCompatGuards;
import dev.gartetec.apothicnightmares.config.ApothicBossSpawnConfig;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;
import dev.shadowsoffire.apotheosis.loot.LootRarity;
import dev.shadowsoffire.apotheosis.mobs.registries.InvaderRegistry;
import dev.shadowsoffire.apotheosis.mobs.types.Invader;
import dev.shadowsoffire.apotheosis.tiers.GenContext;
import io.github.hvnbael.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpawnTest {
    /**
     * The origin, where reset puts the player and where the mobs are created.
     */
    static final BlockPos POS = new BlockPos(0, 0, 0);
    static final ServerLevel L = Harness.LEVEL;

    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * An invader for one entity type, registered under that type id plus _invader. Every
     * construction registers, so each test builds one per distinct type id.
     */
    static class Recorder extends Invader {
        Mob last;

        Recorder(String typeId) {
            super(Harness.type(typeId));
            InvaderRegistry.INSTANCE.register(ResourceLocation.parse(typeId + "_invader"), this);
        }

        @Override
        public void initBoss(Mob mob, GenContext ctx, LootRarity rarity) {
            // The usual setup runs first, then the mob is recorded for assertSame.
            super.initBoss(mob, ctx, rarity);
            last = mob;
        }
    }

    /**
     * Posts a finalize event and reports whether a handler cancelled the spawn. Handlers may also
     * tag the mob, which callers check afterwards.
     */
    static boolean cancelled(Mob mob, MobSpawnType type) {
        return NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, type)).isSpawnCancelled();
    }

    /**
     * NATURAL keeps the spawner gate out of the way; the result is the apoth.boss tag that
     * conversion leaves on the mob.
     */
    static boolean boss(Mob mob) {
        cancelled(mob, NATURAL);
        return mob.getPersistentData().getBoolean("apoth.boss");
    }

    /**
     * Rewrites only the boss spawn file and reloads only that config, so every other setting stays
     * at its default.
     */
    static void bossConfig(String json) {
        Harness.config("apothic_boss_spawns.json", json);
        ApothicBossSpawnConfig.loadOrCreate();
    }

    /**
     * Reads the grade modifier from max health when the name ends in hp, otherwise from attack
     * damage. An absent modifier reads as 0, so a test can check that a grade was not applied.
     */
    static double modifier(Mob mob, String grade) {
        var m = mob.getAttribute(grade.endsWith("hp") ? Attributes.MAX_HEALTH : Attributes.ATTACK_DAMAGE)
                .getModifier(ResourceLocation.fromNamespaceAndPath("apothicnightmares", "boss_grade_" + grade));
        return m == null ? 0 : m.amount();
    }

    /**
     * Calls BaseSpawner's private getOrCreateNextSpawnData to read the entity id the spawner will
     * produce next.
     */
    static String held(BaseSpawner spawner) throws Exception {
        Method m = BaseSpawner.class.getDeclaredMethod("getOrCreateNextSpawnData", Level.class, RandomSource.class, BlockPos.class);
        m.setAccessible(true);
        return ((SpawnData) m.invoke(spawner, L, L.random, POS)).getEntityToSpawn().getString("id");
    }

    @Test
    void highEpSpawnerSpawnIsCancelledAndMarkedNoPinata() {
        Mob mob = Harness.mob("minecraft:zombie");
        TensuraEPCapability.setEP(mob, 20000);
        assertTrue(cancelled(mob, SPAWNER));
        assertTrue(mob.getPersistentData().getBoolean("apoth.no_pinata"));
    }

    @Test
    void spawnGateThresholdsAndSpawnTypes() {
        Mob mob = Harness.mob("minecraft:zombie");
        EnergyHelper.setMaxEP(mob, 10000);
        // At exactly 10000 the spawner spawn goes ahead yet is still tagged, because 10000 is
        // above the 5000 pinata threshold.
        assertFalse(cancelled(mob, SPAWNER), "at the spawner threshold");
        assertTrue(mob.getPersistentData().getBoolean("apoth.no_pinata"));
        EnergyHelper.setMaxEP(mob, 5000);
        // This event removes the tag the earlier one set, since 5000 is not above the pinata
        // threshold.
        cancelled(mob, NATURAL);
        assertFalse(mob.getPersistentData().contains("apoth.no_pinata"));
        EnergyHelper.setMaxEP(mob, 10001);
        // With applyToAnySpawnerType at its default, TRIAL_SPAWNER counts as a spawner; setting it
        // to false narrows the gate to SPAWNER.
        assertTrue(cancelled(mob, TRIAL_SPAWNER), "any spawner type");
        assertFalse(cancelled(mob, NATURAL));
        Harness.config("spawn_gates.json", "{\"applyToAnySpawnerType\": false}");
        SpawnGateConfig.loadOrCreate();
        assertFalse(cancelled(mob, TRIAL_SPAWNER), "SPAWNER only");
        assertTrue(cancelled(mob, SPAWNER));
    }

    @Test
    void otherworlderSpawnNearPlayerBecomesItsInvaderBoss() {
        Recorder invader = new Recorder("tensura:otherworlder_t1");
        bossConfig("{\"otherworlderBossChance\": 1}");
        Mob mob = Harness.mob("tensura:otherworlder_t1");
        assertTrue(boss(mob));
        assertSame(mob, invader.last);
    }

    @Test
    void conversionNeedsChanceAndPlayerAndPrefersOwnInvader() {
        new Recorder("tensura:otherworlder_t2");
        Recorder own = new Recorder("tensura:charybdis_t2");
        bossConfig("{\"otherworlderBossChance\": 0, \"charybdisBossChance\": 1}");
        assertFalse(boss(Harness.mob("tensura:otherworlder_t2")), "chance 0");
        Mob charybdis = Harness.mob("tensura:charybdis_t2");
        Harness.PLAYER.setPos(200, 0, 0);
        assertFalse(boss(charybdis), "no player in range");
        Harness.PLAYER.setPos(0, 0, 0);
        assertTrue(boss(charybdis), "by the charybdis chance");
        assertSame(charybdis, own.last, "its own invader");
        assertTrue(boss(Harness.mob("tensura:charybdis_t3")), "random invader");
    }

    @Test
    void gradeRollGivesGenesisBeforeGod() {
        // The type id comes from the recorder's entity, so the spawned mob is exactly the type the
        // invader is registered for.
        String type = new Recorder("tensura:otherworlder_t4").entity().toString();
        bossConfig("{\"otherworlderBossChance\": 1, \"genesisGradeChanceDivisor\": 1}");
        // The grade gear is registered before spawning, so assertSame can later check that this
        // very item ended up in the slot.
        Harness.item("tensura:hihiirokane_helmet");
        Mob genesis = Harness.mob(type);
        boss(genesis);
        assertEquals("genesis", genesis.getPersistentData().getString("apothicnightmares.boss_grade"));
        assertEquals(2.2D, modifier(genesis, "genesis_hp"));
        assertEquals(1.5D, modifier(genesis, "genesis_atk"));
        // Genesis adds 2.2 to max health and the mob is healed to the new total: 20 * (1 + 2.2) =
        // 64.
        assertEquals(64.0F, genesis.getHealth(), 1e-3);
        assertSame(Harness.item("tensura:hihiirokane_helmet"), genesis.getItemBySlot(EquipmentSlot.HEAD).getItem());

        // A divisor of 1 makes a grade certain. Genesis is rolled first, so getting god needs the
        // genesis divisor pushed to 1e12, and grades do not stack: the god boss has no genesis
        // modifier.
        bossConfig("{\"otherworlderBossChance\": 1, \"godGradeChanceDivisor\": 1, \"genesisGradeChanceDivisor\": 1e12}");
        Harness.item("tensura:pure_magisteel_odachi");
        Mob god = Harness.mob(type);
        boss(god);
        assertEquals("god", god.getPersistentData().getString("apothicnightmares.boss_grade"));
        assertEquals(1.2D, modifier(god, "god_hp"));
        assertEquals(0.0D, modifier(god, "genesis_hp"));
        assertSame(Harness.item("tensura:pure_magisteel_odachi"), god.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
    }

    @Test
    void highEpSpawnerIsTurnedToPig() throws Exception {
        EntityType<Mob> type = Harness.type("test:spawner_high");
        // Max EP is set on the entity type, because a spawner holds only a type. The fallback
        // returns true when it replaced the entity, and the next spawn data then names
        // minecraft:pig.
        EnergyHelper.setMaxEP(type, 20000);
        BaseSpawner spawner = new BaseSpawner();
        spawner.setEntityId(type, L, L.random, POS);
        assertTrue(ApothCompatGuards.enforceSpawnerPigFallback(spawner, L, POS));
        assertEquals("minecraft:pig", held(spawner));
    }

    @Test
    void spawnerGateSparesLowEpTypesAndGuardsEggs() throws Exception {
        // At exactly 10000 the type is kept and both guards return false. The egg guard checks the
        // type being placed, so a 10001 egg on the same spawner swaps it to pig.
        EntityType<Mob> low = Harness.type("test:spawner_at_threshold");
        EnergyHelper.setMaxEP(low, 10000);
        BaseSpawner spawner = new BaseSpawner();
        spawner.setEntityId(low, L, L.random, POS);
        assertFalse(ApothCompatGuards.enforceSpawnerPigFallback(spawner, L, POS));
        assertFalse(ApothCompatGuards.enforceSpawnerEggSet(spawner, low, L, L.random, POS));
        assertEquals(low.toString(), held(spawner));
        EntityType<Mob> high = Harness.type("test:spawner_egg_high");
        EnergyHelper.setMaxEP(high, 10001);
        assertTrue(ApothCompatGuards.enforceSpawnerEggSet(spawner, high, L, L.random, POS));
        assertEquals("minecraft:pig", held(spawner));
    }
}
