/*
 * Bridges Apotheosis-flagged bosses into the Nightmare Utils autocaster, and everything is reached
 * by reflection so that mod stays optional. At server start the config is reloaded and
 * registration is attempted once. The autocaster is then handed three predicates: a mob selector,
 * an owner filter and a skill filter. The selector calls back into this class for each candidate
 * mob. Per-mob decisions are stored in the mob's persistent NBT, so each boss rolls once and is
 * granted extra skills at most once. The reflected methods are cached in static volatile fields.
 */
package dev.gartetec.apothicnightmares.compat.nightmareutils;

import dev.gartetec.apothicnightmares.ApothicNightmaresMod;
import dev.gartetec.apothicnightmares.config.ApothicBossSkillConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class ApothicBossSkillCompat {
    /**
     * NBT flag marking that the chance roll has already been made for this mob, so later checks
     * reuse the stored result.
     */
    private static final String ROLLED_KEY = "apothicnightmares.boss_skill_rolled";
    private static final String ENABLED_KEY = "apothicnightmares.boss_skill_enabled";
    /**
     * Set once greater-spirit skill granting has run, including when there were no usable
     * candidates, so the grant never repeats.
     */
    private static final String GREATER_SPIRIT_ASSIGNED_KEY = "apothicnightmares.greater_spirit_assigned";

    private static volatile boolean registered;
    /**
     * Starts from the current config and is swapped for a freshly loaded one in onServerStarting.
     * Readers copy it into a local so one check sees a single config.
     */
    private static volatile ApothicBossSkillConfig activeConfig = ApothicBossSkillConfig.get();
    private static volatile Method learnSkillById;
    /**
     * The ready and failed flags together make the reflective lookup happen at most once. After a
     * failure it is not retried for the rest of the process.
     */
    private static volatile boolean skillTransferReflectionReady;
    private static volatile boolean skillTransferReflectionFailed;

    private ApothicBossSkillCompat() {
    }

    /**
     * Returns early when already registered, when the feature is disabled or when nightmareutils
     * is not loaded. Any reflection or invocation error is logged and leaves registered false, so
     * a later call can try again.
     */
    public static void registerIfAvailable() {
        if (registered) {
            return;
        }
        ApothicBossSkillConfig cfg = activeConfig;
        if (!cfg.enabled) {
            return;
        }
        if (!ModList.get().isLoaded("nightmareutils")) {
            return;
        }
        try {
            Class<?> api = Class.forName("dev.gartetec.nightmareutils.api.NightmareUtilsApi");
            Method register = api.getMethod(
                    "registerReflectiveManascoreAutocaster",
                    Predicate.class,
                    Predicate.class,
                    Predicate.class,
                    RandomGenerator.class,
                    double.class,
                    ResourceLocation.class,
                    int.class
            );

            Predicate<Mob> mobSelector = ApothicBossSkillCompat::isSelectedApothicBoss;
            // The owner filter accepts any LivingEntity that is a Mob. Players and other non-mob
            // entities are rejected.
            Predicate<LivingEntity> ownerFilter = mob -> mob instanceof Mob;
            Predicate<ResourceLocation> skillFilter = id -> id != null && !isDeniedSkill(id);
            // The sixth argument is the range multiplied by itself, so a range of 16 blocks is
            // passed as 256.
            register.invoke(
                    null,
                    mobSelector,
                    ownerFilter,
                    skillFilter,
                    new Random(),
                    cfg.maxRangeBlocks * cfg.maxRangeBlocks,
                    ResourceLocation.fromNamespaceAndPath("apothicnightmares", "apothic_boss_skills"),
                    cfg.defaultCooldownTicks
            );
            registered = true;
            ApothicNightmaresMod.LOGGER.info("Registered Nightmare Utils apothic boss skill bridge");
        } catch (Throwable ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to register Nightmare Utils apothic boss skill bridge: {}", ex.toString());
        }
    }

    /**
     * Reloading before registering means registration reads the config from disk, not the one
     * captured at class load.
     */
    public static void onServerStarting(ServerStartingEvent event) {
        activeConfig = ApothicBossSkillConfig.loadOrCreate();
        registerIfAvailable();
    }

    /**
     * Client-side mobs are never selected. Both boss-flag and entity-type checks must pass before
     * the chance roll is consulted.
     */
    private static boolean isSelectedApothicBoss(Mob mob) {
        ApothicBossSkillConfig cfg = activeConfig;
        if (mob == null || mob.level().isClientSide()) {
            return false;
        }
        CompoundTag data = mob.getPersistentData();
        if (!isApothicBossFlagged(data, cfg.includeApothMiniBosses)) {
            return false;
        }
        if (!isAllowedEntityType(mob, cfg)) {
            return false;
        }

        // A random double is drawn on every call, but isEnabledByChance only uses it the first
        // time for this mob.
        boolean enabled = isEnabledByChance(data, cfg.chancePerBoss, mob.getRandom().nextDouble());
        if (enabled) {
            ensureGreaterSpiritSkills(mob, data, cfg);
        }
        return enabled;
    }

    /**
     * A full boss tag always qualifies; the miniboss tag counts only when the config includes
     * minibosses.
     */
    private static boolean isApothicBossFlagged(CompoundTag data, boolean includeMiniBosses) {
        if (data == null) {
            return false;
        }
        if (data.contains("apoth.boss")) {
            return true;
        }
        return includeMiniBosses && data.contains("apoth.miniboss");
    }

    /**
     * With the strict allowlist on, an exact id or a namespace wildcard matches. For example,
     * "minecraft:zombie" passes if the list holds "minecraft:*".
     */
    private static boolean isAllowedEntityType(Mob mob, ApothicBossSkillConfig cfg) {
        String id = Objects.toString(mob.getType().builtInRegistryHolder().key().location(), "");
        if (!cfg.strictEntityAllowlist) {
            return true;
        }
        if (cfg.allowedEntityTypes.contains(id)) {
            return true;
        }
        // idx > 0 requires a non-empty namespace before a wildcard is built.
        int idx = id.indexOf(':');
        if (idx > 0) {
            String wildcard = id.substring(0, idx) + ":*";
            return cfg.allowedEntityTypes.contains(wildcard);
        }
        return false;
    }

    /**
     * The first call stores both flags, and every later call returns the stored outcome. With
     * chancePerBoss 0.25, a roll of 0.2 enables the boss and 0.3 does not.
     */
    private static boolean isEnabledByChance(CompoundTag data, double chancePerBoss, double roll) {
        if (data.getBoolean(ROLLED_KEY)) {
            return data.getBoolean(ENABLED_KEY);
        }
        boolean enabled = roll <= chancePerBoss;
        data.putBoolean(ROLLED_KEY, true);
        data.putBoolean(ENABLED_KEY, enabled);
        return enabled;
    }

    /**
     * A skill is denied by its exact id string, or by its classified type when the path yields
     * one.
     */
    private static boolean isDeniedSkill(ResourceLocation id) {
        ApothicBossSkillConfig cfg = activeConfig;
        if (cfg.deniedSkillIds.contains(id.toString())) {
            return true;
        }
        String type = classifySkillType(id);
        return !type.isEmpty() && cfg.deniedSkillTypes.contains(type);
    }

    /**
     * The checks run in a fixed order and the first match wins, so "magic_battlewill_strike" is
     * "magic". Only "debug" matches anywhere in the path; the other types need a folder segment, a
     * prefix or an underscore suffix. Unmatched paths return an empty string, which is never
     * denied by type.
     */
    private static String classifySkillType(ResourceLocation id) {
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("/magic/") || path.startsWith("magic_") || path.contains("_magic")) {
            return "magic";
        }
        if (path.contains("/battlewill/") || path.startsWith("battlewill_") || path.contains("_battlewill")) {
            return "battlewill";
        }
        if (path.contains("/unique/") || path.startsWith("unique_") || path.contains("_unique")) {
            return "unique";
        }
        if (path.contains("/ultimate/") || path.startsWith("ultimate_") || path.contains("_ultimate")) {
            return "ultimate";
        }
        if (path.contains("/common/") || path.startsWith("common_") || path.contains("_common")) {
            return "common";
        }
        if (path.contains("/extra/") || path.startsWith("extra_") || path.contains("_extra")) {
            return "extra";
        }
        if (path.contains("debug")) {
            return "debug";
        }
        return "";
    }

    /**
     * Skips granting if reflection is unavailable, without setting the assigned flag.
     */
    private static void ensureGreaterSpiritSkills(Mob mob, CompoundTag data, ApothicBossSkillConfig cfg) {
        if (!cfg.grantRandomGreaterSpiritSkills) {
            return;
        }
        if (data.getBoolean(GREATER_SPIRIT_ASSIGNED_KEY)) {
            return;
        }
        if (!prepareSkillTransferReflection()) {
            return;
        }

        List<ResourceLocation> candidates = new ArrayList<>();
        for (String raw : cfg.greaterSpiritSkillIds) {
            // Unparseable or denied config entries are dropped silently.
            ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null && !isDeniedSkill(id)) {
                candidates.add(id);
            }
        }
        if (candidates.isEmpty()) {
            data.putBoolean(GREATER_SPIRIT_ASSIGNED_KEY, true);
            return;
        }

        // Shuffling with a seed drawn from the mob's random makes the first picks entries a random
        // subset without repeats.
        Collections.shuffle(candidates, new Random(mob.getRandom().nextLong()));
        // Worked example: with 5 candidates, min 1 and max 3, the count is 1 plus nextInt(3),
        // giving 1 to 3. With only 2 candidates and min 3, both bounds clamp to 2.
        int max = Math.min(cfg.maxRandomGreaterSpiritSkills, candidates.size());
        int min = Math.min(max, cfg.minRandomGreaterSpiritSkills);
        int picks = min;
        if (max > min) {
            picks = min + mob.getRandom().nextInt(max - min + 1);
        }

        for (int i = 0; i < picks; i++) {
            try {
                // A failure to learn one skill is ignored and the loop moves on to the next.
                learnSkillById.invoke(null, mob, candidates.get(i));
            } catch (Throwable ignored) {
            }
        }
        // Marked assigned even if some invocations failed, so the mob is never re-granted.
        data.putBoolean(GREATER_SPIRIT_ASSIGNED_KEY, true);
    }

    /**
     * Looks up learnSkillById once, and caches either the method or the failure.
     */
    private static boolean prepareSkillTransferReflection() {
        if (skillTransferReflectionReady) {
            return true;
        }
        if (skillTransferReflectionFailed) {
            return false;
        }
        try {
            Class<?> transfer = Class.forName("dev.gartetec.nightmareutils.integration.ReflectiveManascoreSkillTransfer");
            learnSkillById = transfer.getMethod("learnSkillById", LivingEntity.class, ResourceLocation.class);
            skillTransferReflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            skillTransferReflectionFailed = true;
            return false;
        }
    }
}
