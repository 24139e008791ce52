/*
 * Drives the boss hooks directly. The boss command mixin handler and its suggestion hook are
 * called by reflection with hand-built callback objects. The boss-skill autocaster is obtained by
 * posting a server-start event after its JSON config is written. Every test starts from
 * Harness.reset plus one registered invader of the otherworlder type, and spawn results are found
 * by diffing the level's entity list before and after the call. The skill tests read back what a
 * mob learned through the reflective skill transfer, because testing the mob selector is also what
 * grants the skills.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.gartetec.apothicnightmares.mixin.BossCommandMixin;
import dev.gartetec.apothicnightmares.mixin.BossCommandSuggestionsMixin;
import dev.gartetec.nightmareutils.api.NightmareUtilsApi;
import dev.gartetec.nightmareutils.integration.ReflectiveManascoreSkillTransfer;
import dev.shadowsoffire.apotheosis.mobs.registries.InvaderRegistry;
import dev.shadowsoffire.apotheosis.mobs.types.Invader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class BossTest {
    @BeforeEach
    void reset() {
        Harness.reset();
        // Registered after reset, so the registry holds this invader in every test; the first test
        // expects a boss of this same entity type.
        InvaderRegistry.INSTANCE.register(rl("apothicnightmares:boss_test"), new Invader(Harness.type("tensura:otherworlder")));
    }

    private static ResourceLocation rl(String id) {
        return ResourceLocation.parse(id);
    }

    /** Calls the mixin as spawnBoss would; returns the entities it added (then answering 0). */
    private static List<Entity> spawn(Entity as, Vec3 pos, String boss, ResourceLocation rarity) throws Exception {
        // The handler is private to the mixin class, so it is found by exact name and parameter
        // list and opened with setAccessible; renaming either side breaks this lookup only at run
        // time.
        Method m = BossCommandMixin.class.getDeclaredMethod("apothicnightmares$spawnBoss", CommandContext.class, Vec3.class,
                ResourceLocation.class, ResourceLocation.class, CallbackInfoReturnable.class);
        m.setAccessible(true);
        List<Entity> added = new ArrayList<>();
        // Snapshot of the entity count before the call; afterwards everything past index n is
        // taken as new, which relies on the level listing entities in insertion order.
        Harness.LEVEL.getAllEntities().forEach(added::add);
        int n = added.size();
        // Cancellable, with 1 already set as the return value, so the checks below can tell
        // whether the handler replaced the command's result.
        CallbackInfoReturnable<Integer> cir = new CallbackInfoReturnable<>("spawnBoss", true, 1);
        m.invoke(null, new CommandContext<>(new CommandSourceStack(c -> {}, Harness.LEVEL, as, 4), Map.of()), pos, rl(boss), rarity, cir);
        added.clear();
        Harness.LEVEL.getAllEntities().forEach(added::add);
        added = added.subList(n, added.size());
        // The handler must cancel exactly when it spawned something and then answer 0; when it
        // declines, the preset 1 is left untouched.
        assertEquals(!added.isEmpty(), cir.isCancelled());
        assertEquals(added.isEmpty() ? 1 : 0, cir.getReturnValue());
        return added;
    }

    @Test
    void bossCommandSpawnsOtherworlderAsInvaderBoss() throws Exception {
        // No rarity is passed; a non-null rarity makes the handler decline, as the next test
        // shows.
        List<Entity> added = spawn(Harness.PLAYER, new Vec3(3, 64, -2), "tensura:otherworlder", null);
        assertEquals(1, added.size());
        Entity boss = added.get(0);
        assertEquals(Harness.type("tensura:otherworlder"), boss.getType());
        assertEquals(List.of(3.0, 64.0, -2.0), List.of(boss.getX(), boss.getY(), boss.getZ()));
        assertTrue(boss.getPersistentData().getBoolean("apoth.boss"));
    }

    @Test
    void bossCommandIgnoresOtherBosses() throws Exception {
        // Results are dropped: these calls only make sure both ids resolve to entity types before
        // spawn looks them up.
        Harness.type("tensura:charybdis");
        Harness.type("minecraft:zombie");
        Vec3 near = new Vec3(10, 0, 0);
        assertEquals(List.of(), spawn(Harness.PLAYER, near, "tensura:otherworlder", rl("apotheosis:rare")), "with rarity");
        assertEquals(List.of(), spawn(Harness.PLAYER, near, "minecraft:zombie", null), "not a tensura boss");
        // With no source entity the handler needs a player near the position: 100 blocks out
        // nothing spawns, while 10 blocks out the same boss does.
        assertEquals(List.of(), spawn(null, new Vec3(100, 0, 0), "tensura:charybdis", null), "no summoner in 64 blocks");
        assertEquals(1, spawn(null, near, "tensura:charybdis", null).size(), "nearest player summons");
    }

    @Test
    void bossSuggestionsPutTensuraFirst() throws Exception {
        // The static-init handler wraps whatever SUGGEST_BOSS holds when it runs, so this stub
        // must be in place before the invoke below.
        BossCommandSuggestionsMixin.SUGGEST_BOSS = (ctx, b) -> b.suggest("apotheosis:some_boss").buildFuture();
        Method m = BossCommandSuggestionsMixin.class.getDeclaredMethod("apothicnightmares$clinit", CallbackInfo.class);
        m.setAccessible(true);
        m.invoke(null, new CallbackInfo("<clinit>", false));
        // The two tensura ids come first, in this order, ahead of the wrapped provider's own
        // suggestion.
        assertEquals(List.of("tensura:otherworlder", "tensura:charybdis", "apotheosis:some_boss"), BossCommandSuggestionsMixin.SUGGEST_BOSS
                .getSuggestions(new CommandContext<>(null, Map.of()), new SuggestionsBuilder()).get().getList());
    }

    /**
     * Writes the skill config, then posts a server start so the mod reads it and registers its
     * autocaster.
     */
    private static NightmareUtilsApi.Autocaster skills(String json) {
        Harness.config("apothic_boss_skills.json", json);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(Harness.SERVER));
        // bossSkillChanceIsRolledOncePerMob calls this twice in one test, so this check also shows
        // that a second server start still leaves exactly one autocaster.
        assertEquals(1, NightmareUtilsApi.AUTOCASTERS.size(), "registered once");
        return NightmareUtilsApi.AUTOCASTERS.get(0);
    }

    /**
     * The selector reads this persistent flag; tests pass apoth.boss, apoth.miniboss or an
     * unrelated key.
     */
    private static Mob boss(String type, String flag) {
        Mob mob = Harness.mob(type);
        mob.getPersistentData().putBoolean(flag, true);
        return mob;
    }

    @Test
    void bossSkillBridgeArmsBossesWithGreaterSpiritSkills() {
        NightmareUtilsApi.Autocaster caster = skills("{\"chancePerBoss\": 1}");
        assertEquals(rl("apothicnightmares:apothic_boss_skills"), caster.id());
        Mob mob = boss("tensura:otherworlder", "apoth.boss");
        // With chancePerBoss 1 the roll always passes, and this call is what teaches the mob its
        // skills.
        assertTrue(caster.mobSelector().test(mob));
        int learned = ReflectiveManascoreSkillTransfer.learnedSkillInstances(mob).size();
        // The default number of random skills lies anywhere from 2 to 4, so the exact count is
        // left open.
        assertTrue(learned >= 2 && learned <= 4, "" + learned);
    }

    @Test
    void bossSkillChanceIsRolledOncePerMob() {
        Mob mob = boss("tensura:otherworlder", "apoth.boss");
        // Chance 0 fails the roll and teaches nothing.
        assertFalse(skills("{\"chancePerBoss\": 0}").mobSelector().test(mob));
        assertTrue(ReflectiveManascoreSkillTransfer.learnedSkillInstances(mob).isEmpty());
        // The new config would pass, but the mob keeps the failed roll it already has.
        assertFalse(skills("{\"chancePerBoss\": 1}").mobSelector().test(mob), "keeps its first roll");
    }

    @Test
    void bossSkillSelectsOnlyFlaggedBossesOfAllowedTypes() {
        // Minibosses are turned off and only allowlisted types count; tensura_neb:* matches any
        // path in that namespace.
        var select = skills("""
                {"chancePerBoss": 1, "includeApothMiniBosses": false,
                 "strictEntityAllowlist": true, "allowedEntityTypes": ["tensura_neb:*"]}""").mobSelector();
        assertTrue(select.test(boss("tensura_neb:bt_beast", "apoth.boss")), "wildcard");
        assertFalse(select.test(boss("tensura:bt_unlisted", "apoth.boss")), "not listed");
        assertFalse(select.test(boss("tensura_neb:bt_beast", "apoth.miniboss")), "minibosses excluded");
        assertFalse(select.test(boss("tensura_neb:bt_beast", "bt.other")), "not a boss");
        // Under the defaults a miniboss of an unlisted type is selected, so both filters stay off
        // unless configured.
        assertTrue(skills("{\"chancePerBoss\": 1}").mobSelector().test(boss("tensura:bt_unlisted", "apoth.miniboss")));
    }

    @Test
    void bossSkillFilterRejectsDeniedSkills() {
        // Three random skills are requested from a pool of four, but two of those four are denied.
        var caster = skills("""
                {"chancePerBoss": 1, "minRandomGreaterSpiritSkills": 3, "maxRandomGreaterSpiritSkills": 3,
                 "greaterSpiritSkillIds": ["tensura:fire_ball", "tensura:holy_magic", "tensura:wind_blade", "tensura:stone_shot"],
                 "deniedSkillTypes": ["magic"], "deniedSkillIds": ["tensura:fire_ball"]}""");
        // fire_ball falls to the id list; the other three all carry magic in their path, as a
        // segment, a suffix or a prefix, and fall under the denied magic type.
        for (String id : new String[] {"tensura:fire_ball", "tensura:spell/magic/bolt", "tensura:magic_bolt", "tensura:holy_magic"}) {
            assertFalse(caster.skillFilter().test(rl(id)), id);
        }
        assertTrue(caster.skillFilter().test(rl("tensura:wind_blade")));
        Mob mob = boss("tensura:otherworlder", "apoth.boss");
        assertTrue(caster.mobSelector().test(mob));
        // Only wind_blade and stone_shot survive the filter, so the mob learns just those two even
        // though the minimum is 3.
        assertEquals(Set.of(rl("tensura:wind_blade"), rl("tensura:stone_shot")),
                ReflectiveManascoreSkillTransfer.learnedSkillInstances(mob).keySet());
        // Even an empty config rejects tensura:debug_tool.
        assertFalse(skills("{}").skillFilter().test(rl("tensura:debug_tool")), "default denies debug");
    }
}
