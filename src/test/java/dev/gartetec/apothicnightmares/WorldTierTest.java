/*
 * Checks the scaling given to Tensura mobs on spawn. It adds three ADD_MULTIPLIED_TOTAL modifiers,
 * on health, attack and speed. Each is built from a nearby player's world tier plus bands picked
 * by that player's EP and skills. spawn places a mob, sets its EP and posts a NATURAL finalize
 * event; the modifiers are then read back by their id suffixes.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.gartetec.nightmareutils.integration.ReflectiveManascoreSkillTransfer;
import dev.shadowsoffire.apotheosis.tiers.WorldTier;
import io.github.hvnbael.legacytensura.capability.ep.TensuraEPCapability;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldTierTest {
    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * The position is set before the event so the range check sees it, and EP is set on the mob
     * because a mob with 0 EP gets nothing.
     */
    private static Mob spawn(String type, double ep, double x) {
        Mob mob = Harness.mob(type);
        mob.setPos(x, 0, 0);
        TensuraEPCapability.setEP(mob, ep);
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, MobSpawnType.NATURAL));
        return mob;
    }

    /**
     * Returns null when the modifier is absent, so health() throws on a mob that was not scaled.
     */
    private static AttributeModifier mod(Mob mob, Holder<Attribute> attribute, String suffix) {
        return mob.getAttribute(attribute).getModifier(ResourceLocation.parse("apothicnightmares:world_tier_tensura_" + suffix));
    }

    private static double health(Mob mob) {
        return mod(mob, Attributes.MAX_HEALTH, "health").amount();
    }

    @Test
    void tensuraMobNearTieredPlayerGetsScaledModifiersAndFullHealth() {
        WorldTier.setTier(Harness.PLAYER, WorldTier.MAGICULE_RICH);
        TensuraEPCapability.setEP(Harness.PLAYER, 2_000_000);
        Mob mob = spawn("tensura:wt_main", 100, 10);
        // tier 4 * 0.4 per-tier, + magicule rich band, + awakened god band
        AttributeModifier health = mod(mob, Attributes.MAX_HEALTH, "health");
        assertEquals(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, health.operation());
        assertEquals(0.16 + 0.25 + 0.80, health.amount(), 1e-9);
        assertEquals(0.096 + 0.16 + 0.45, mod(mob, Attributes.ATTACK_DAMAGE, "attack").amount(), 1e-9);
        assertEquals(0.032 + 0.06 + 0.16, mod(mob, Attributes.MOVEMENT_SPEED, "speed").amount(), 1e-9);
        assertEquals(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, mod(mob, Attributes.MOVEMENT_SPEED, "speed").operation());
        // The health modifier totals 1.21 and the mob is healed to the new max: 20 * (1 + 1.21) =
        // 44.2.
        assertEquals(20 * 2.21, mob.getHealth(), 1e-4);
    }

    @Test
    void nothingForOtherNamespacesZeroEpOrNoPlayerInRange() {
        WorldTier.setTier(Harness.PLAYER, WorldTier.SUMMIT);
        for (Mob mob : new Mob[] {spawn("minecraft:wt_zombie", 100, 0), spawn("tensura:wt_no_ep", 0, 0),
                spawn("tensura:wt_far", 100, 64)}) {
            assertNull(mod(mob, Attributes.MAX_HEALTH, "health"), mob.getType().toString());
            assertNull(mod(mob, Attributes.ATTACK_DAMAGE, "attack"));
            assertNull(mod(mob, Attributes.MOVEMENT_SPEED, "speed"));
            assertEquals(20.0F, mob.getMaxHealth());
        }
        assertEquals(0.12, health(spawn("tensura:wt_near", 100, 63.9)), 1e-9, "in range, tier 3 only");
    }

    @Test
    void strongerBandWins() {
        WorldTier.setTier(Harness.PLAYER, WorldTier.PRIMORDIAL_REAWAKENING);
        TensuraEPCapability.setEP(Harness.PLAYER, 10_000_000);
        // tier 5: 0.2 per-tier + 0.4 primordial (not + magicule rich); no ultimate skill: awakened god 0.8
        assertEquals(0.2 + 0.4 + 0.8, health(spawn("tensura:wt_band", 100, 0)), 1e-9);
        // The skill stays learned for the rest of this test; reset clears it before the next.
        ReflectiveManascoreSkillTransfer.learnSkillById(Harness.PLAYER, ResourceLocation.parse("tensura:ultimate_wrath"));
        assertEquals(0.2 + 0.4 + 1.8, health(spawn("tensura:wt_band", 100, 0)), 1e-9, "genesis instead of god");
        // 10,000,000 is exactly the genesis EP minimum: one less falls back to the god band, even
        // with the skill learned.
        TensuraEPCapability.setEP(Harness.PLAYER, 9_999_999);
        assertEquals(0.2 + 0.4 + 0.8, health(spawn("tensura:wt_band", 100, 0)), 1e-9, "genesis needs its EP too");
    }
}
