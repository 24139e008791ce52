/*
 * Runs the mod's debug command through Harness.run and checks the exact text of its replies. Each
 * subcommand is exercised by first setting up state on a mob or the player (persistent flags, EP
 * values, world tier, held items or learned skills) and then reading the single reply line back.
 * The same tests also check who may run the command. A source at permission level 0 is refused,
 * and a source without an entity gets a one-line hint where a player is required.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.gartetec.apothicnightmares.config.CurseGuardConfig;
import dev.gartetec.nightmareutils.integration.ReflectiveManascoreSkillTransfer;
import dev.shadowsoffire.apotheosis.tiers.WorldTier;
import io.github.hvnbael.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandTest {
    /**
     * Ends in a space so subcommand text can be appended directly.
     */
    private static final String CMD = "apothicnightmares_test ";

    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * Runs one command line and insists on exactly one reply, which it returns.
     */
    private static String one(String line) throws CommandSyntaxException {
        List<String> out = Harness.run(CMD + line);
        assertEquals(1, out.size(), out.toString());
        return out.get(0);
    }

    /**
     * Substring checks, for replies whose remaining fields the test does not pin down.
     */
    private static void has(String reply, String... parts) {
        for (String part : parts) {
            assertTrue(reply.contains(part), part + " in " + reply);
        }
    }

    @Test
    void helpListsSixUsageLinesOnlyForOperators() throws Exception {
        List<String> out = Harness.run(CMD + "help");
        assertEquals(6, out.size(), out.toString());
        assertEquals("/apothicnightmares_test endersurge check <modid:path>", out.get(0));
        assertEquals("/apothicnightmares_test world_tier eval <target>", out.get(5));
        // At permission level 0 the same command is refused with a CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> Harness.run(Harness.PLAYER, 0, CMD + "help"));
    }

    @Test
    void endersurgeCheckReportsExclusion() throws Exception {
        assertEquals("Endersurge excluded for apothicnightmares:kanabo_imprisonment = true",
                one("endersurge check apothicnightmares:kanabo_imprisonment"));
        assertEquals("Endersurge excluded for minecraft:protection = false", one("endersurge check minecraft:protection"));
    }

    @Test
    void lootPinataMarkStateClear() throws Exception {
        Mob mob = Harness.mob("tensura:cmd_pinata");
        String uuid = mob.getUUID().toString();
        // Replies name the target by its entity type path.
        assertEquals("Set apoth.no_pinata on cmd_pinata", one("lootpinata mark " + uuid));
        assertTrue(mob.getPersistentData().getBoolean("apoth.no_pinata"));
        assertEquals("cmd_pinata apoth.no_pinata=true", one("lootpinata state " + uuid));
        assertEquals("Cleared apoth.no_pinata on cmd_pinata", one("lootpinata clear " + uuid));
        // Clear removes the key entirely rather than writing false.
        assertFalse(mob.getPersistentData().contains("apoth.no_pinata"));
        assertEquals("cmd_pinata apoth.no_pinata=false", one("lootpinata state " + uuid));
        // @s resolves to the command source, which by default is the player, as the next check
        // confirms.
        one("lootpinata mark @s");
        assertTrue(Harness.PLAYER.getPersistentData().getBoolean("apoth.no_pinata"));
    }

    @Test
    void spawnGateEvalUsesHigherOfEpAndMaxEp() throws Exception {
        Mob mob = Harness.mob("tensura:cmd_gate");
        TensuraEPCapability.setEP(mob, 500);
        EnergyHelper.setMaxEP(mob, 20000);
        // EP is 500 but max EP is 20000; the higher value is compared with the 10000 threshold, so
        // a spawner spawn would be blocked.
        has(one("spawn_gate eval " + mob.getUUID()), "ep=20000.0", "threshold=10000.0", "lootPinataThreshold=5000.0",
                "wouldBlockSpawnerSpawn=true");
        // At exactly the threshold the spawn is not blocked, so the comparison is strict.
        EnergyHelper.setMaxEP(mob, 10000);
        has(one("spawn_gate eval " + mob.getUUID()), "ep=10000.0", "wouldBlockSpawnerSpawn=false");

        ItemEntity item = new ItemEntity(Harness.LEVEL, 0, 0, 0, new ItemStack(Harness.item("minecraft:stick")));
        Harness.LEVEL.addFreshEntity(item);
        // A non-living entity gets a fixed reply instead of a report.
        assertEquals("Target is not a LivingEntity.", one("spawn_gate eval " + item.getUUID()));
    }

    @Test
    void curseGuardHeldFindsProtectedCurseEngravements() throws Exception {
        // enervation makes the stack a protected curse even alongside an ordinary enchantment.
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("minecraft:diamond_sword", "minecraft:sharpness", "tensura:enervation"));
        has(one("curse_guard held"), "protected curse=true");
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("minecraft:diamond_sword", "minecraft:binding_curse"));
        has(one("curse_guard held"), "protected curse=false");
        // binding_curse is not protected by default; listing it in the config and reloading makes
        // it protected.
        Harness.config("curse_guard.json", "{\"manualProtectedIds\": [\"minecraft:binding_curse\"]}");
        CurseGuardConfig.loadOrCreate();
        has(one("curse_guard held"), "protected curse=true");
        // An empty hand reports no protected curse.
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        has(one("curse_guard held"), "protected curse=false");
        // With no entity as source the command answers with a hint instead of throwing.
        assertEquals(List.of("Run as a player."), Harness.run(null, 4, CMD + "curse_guard held"));
    }

    @Test
    void bossSkillsEvalReportsFlagsAndConfig() throws Exception {
        Mob mob = Harness.mob("tensura:cmd_boss");
        mob.getPersistentData().putBoolean("apoth.boss", true);
        mob.getPersistentData().putBoolean("apothicnightmares.boss_skill_rolled", true);
        // The chance values here are the config defaults, and rolled reflects the flag set just
        // above.
        assertEquals("boss_skills eval: apoth.boss=true, apoth.miniboss=false, chancePerBoss=0.45, otherworlderBossChance=0.35, "
                + "charybdisBossChance=0.05, deniedSkillTypes=1, deniedSkillIds=2, rolled=true, enabled=false, greaterSpiritAssigned=false",
                one("boss_skills eval " + mob.getUUID()));
        // @s is the player, which is not a Mob.
        assertEquals("Target is not a Mob.", one("boss_skills eval @s"));
    }

    @Test
    void worldTierEvalReadsNearestPlayersTierEpAndUltimateSkills() throws Exception {
        Mob mob = Harness.mob("tensura:cmd_tier");
        WorldTier.setTier(Harness.PLAYER, WorldTier.PRIMORDIAL_REAWAKENING);
        TensuraEPCapability.setEP(Harness.PLAYER, 20_000_000);
        ReflectiveManascoreSkillTransfer.learnSkillById(Harness.PLAYER, ResourceLocation.parse("tensura:ultimate_wrath"));
        ReflectiveManascoreSkillTransfer.learnSkillById(Harness.PLAYER, ResourceLocation.parse("tensura:water_blade"));
        // Only ultimate_wrath counts as an ultimate skill; water_blade does not.
        assertEquals("world_tier eval: nearestPlayer=Dev, tierOrdinal=5, effectiveTier=2.0, magiculeRich=true, "
                + "primordialReawakening=true, awakenedBand=true, genesisBand=true, playerEp=2.0E7, ultimateSkillCount=1, "
                + "healthPerTier=0.1, attackPerTier=0.06, speedPerTier=0.02", one("world_tier eval " + mob.getUUID()));

        WorldTier.setTier(Harness.PLAYER, WorldTier.MAGICULE_RICH);
        // Clearing the map returned by the transfer helper removes the player's skills, which the
        // zero count below depends on.
        ReflectiveManascoreSkillTransfer.learnedSkillInstances(Harness.PLAYER).clear();
        // One tier lower keeps magiculeRich and the awakened band but loses the genesis band, even
        // at the same 2e7 EP.
        has(one("world_tier eval @s"), "tierOrdinal=4", "magiculeRich=true", "primordialReawakening=false",
                "awakenedBand=true", "genesisBand=false", "ultimateSkillCount=0");
        // At 999,999 EP the awakened band is lost as well.
        TensuraEPCapability.setEP(Harness.PLAYER, 999_999);
        has(one("world_tier eval @s"), "awakenedBand=false", "genesisBand=false");
    }
}
