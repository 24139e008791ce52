/*
 * Strengthens each mob at its final spawn step on the server, based on the nearest player's world
 * tier and Tensura EP. onFinalizeSpawn first runs a chain of early exits: config disabled,
 * non-server level, namespace filter, mob without positive EP, and no player within
 * searchRangeBlocks. From that one player it derives the tier and band flags, then sums health,
 * attack and speed fractions from the config. applyBonus writes each sum as an
 * ADD_MULTIPLIED_TOTAL modifier under a fixed id, so a second application replaces the earlier
 * modifier rather than stacking on it. The mob is healed to its new maximum as the last step.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.command.ApothicNightmaresTestCommands;
import dev.gartetec.apothicnightmares.compat.tensura.ReflectiveTensuraEp;
import dev.gartetec.apothicnightmares.config.WorldTierTensuraConfig;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Applies reduced World Tier scaling to Tensura mobs, plus the tier and EP bonus bands of the
 * nearest player in range, decided as the world_tier eval command decides them.
 */
public final class WorldTierTensuraEvents {
    private static final ResourceLocation HEALTH_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "world_tier_tensura_health");
    private static final ResourceLocation ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "world_tier_tensura_attack");
    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "world_tier_tensura_speed");

    private WorldTierTensuraEvents() {
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        WorldTierTensuraConfig cfg = WorldTierTensuraConfig.get();
        if (!cfg.enabled) {
            return;
        }
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }

        Mob mob = event.getEntity();
        ResourceLocation id = mob.getType().builtInRegistryHolder().key().location();
        // With strictNamespaceFilter off, every mob type passes whatever its namespace.
        if (cfg.strictNamespaceFilter && !cfg.namespaces.contains(id.getNamespace())) {
            return;
        }
        // When requirePositiveEp is set, mobs whose EP is zero or below keep their unscaled stats.
        if (cfg.requirePositiveEp && ReflectiveTensuraEp.effectiveEp(mob) <= 0.0D) {
            return;
        }
        // Only a ServerPlayer within searchRangeBlocks counts; with none in range, the mob is left
        // unscaled.
        if (!(level.getNearestPlayer(mob, cfg.searchRangeBlocks) instanceof ServerPlayer player)) {
            return;
        }

        int tierOrdinal = ApothicNightmaresTestCommands.reflectWorldTierOrdinal(player);
        // Example: ordinal 4 with effectivenessMultiplier 0.5 gives effectiveTier 2.0, so a
        // healthPerTier of 0.1 yields a 0.2 health fraction before bonuses.
        double effectiveTier = tierOrdinal * cfg.effectivenessMultiplier;
        boolean magiculeRich = tierOrdinal >= cfg.magiculeRichTierOrdinal;
        boolean primordialReawakening = tierOrdinal >= cfg.primordialReawakeningTierOrdinal;
        double ep = ReflectiveTensuraEp.effectiveEp(player);
        boolean awakenedBand = cfg.awakeningBandsEnabled && ep >= cfg.awakeningEpThreshold;
        // Genesis implies the awakened band, so it needs awakeningBandsEnabled and both EP
        // thresholds. The ultimate skill count is fetched only when both EP checks pass.
        boolean genesisBand = awakenedBand
                && ep >= cfg.genesisEpThreshold
                && ApothicNightmaresTestCommands.reflectUltimateSkillCount(player) >= cfg.genesisRequiredUltimateSkills;

        double health = cfg.healthPerTier * effectiveTier;
        double attack = cfg.attackPerTier * effectiveTier;
        double speed = cfg.speedPerTier * effectiveTier;

        // The tier bonuses are exclusive: an ordinal past both thresholds gets only the primordial
        // bonus, not the magicule-rich bonus as well.
        if (primordialReawakening) {
            health += cfg.primordialReawakeningHealthBonus;
            attack += cfg.primordialReawakeningAttackBonus;
            speed += cfg.primordialReawakeningSpeedBonus;
        } else if (magiculeRich) {
            health += cfg.magiculeRichHealthBonus;
            attack += cfg.magiculeRichAttackBonus;
            speed += cfg.magiculeRichSpeedBonus;
        }

        // As with tiers, the genesis bonus takes the place of the god band bonus rather than
        // adding to it.
        if (genesisBand) {
            health += cfg.awakenedGenesisBandHealthBonus;
            attack += cfg.awakenedGenesisBandAttackBonus;
            speed += cfg.awakenedGenesisBandSpeedBonus;
        } else if (awakenedBand) {
            health += cfg.awakenedGodBandHealthBonus;
            attack += cfg.awakenedGodBandAttackBonus;
            speed += cfg.awakenedGodBandSpeedBonus;
        }

        // Each sum is a fraction of the final value: a health sum of 0.3 makes max health 1.3
        // times what the other modifiers give.
        applyBonus(mob, Attributes.MAX_HEALTH, HEALTH_ID, health);
        applyBonus(mob, Attributes.ATTACK_DAMAGE, ATTACK_ID, attack);
        applyBonus(mob, Attributes.MOVEMENT_SPEED, SPEED_ID, speed);
        // This runs after the modifiers so the mob spawns at its raised maximum; done earlier, it
        // would keep the lower health.
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * A missing attribute instance, or a bonus of zero or below, leaves that attribute untouched.
     */
    private static void applyBonus(Mob mob, Holder<Attribute> attribute, ResourceLocation id, double bonus) {
        var inst = mob.getAttribute(attribute);
        if (inst != null && bonus > 0.0D) {
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
