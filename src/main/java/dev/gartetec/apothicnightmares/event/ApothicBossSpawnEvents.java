/*
 * Turns some newly spawned mobs into Apotheosis invader bosses, reaching Apotheosis only through
 * reflection. prepareReflection looks up the registry, Invader and GenContext classes by name once
 * and caches the instance and method handles in static volatile fields. A failed lookup disables
 * the feature until the process restarts. onFinalizeSpawn narrows the candidates step by step:
 * server side, a Mob, not already flagged, feature enabled, a path-based chance above 0, a
 * successful roll, and a player nearby. It then calls tryApplyInvaderBoss, and only if that
 * succeeds does applyTieredGradeIfRolled possibly add a god or genesis grade with attribute
 * multipliers and fixed gear.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.ApothicNightmaresMod;
import dev.gartetec.apothicnightmares.config.ApothicBossSpawnConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class ApothicBossSpawnEvents {
    /**
     * Persistent-data key that stores the grade. Its presence also stops a second grade from being
     * applied.
     */
    private static final String GRADE_KEY = "apothicnightmares.boss_grade";

    /**
     * Fixed modifier ids, so addOrReplacePermanentModifier replaces an earlier modifier with the
     * same id instead of stacking another one.
     */
    private static final ResourceLocation GOD_HP_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "boss_grade_god_hp");
    private static final ResourceLocation GOD_ATK_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "boss_grade_god_atk");
    private static final ResourceLocation GENESIS_HP_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "boss_grade_genesis_hp");
    private static final ResourceLocation GENESIS_ATK_ID =
            ResourceLocation.fromNamespaceAndPath("apothicnightmares", "boss_grade_genesis_atk");

    /**
     * Once either flag is set, prepareReflection returns immediately; a failure is never retried.
     */
    private static volatile boolean reflectionReady;
    private static volatile boolean reflectionFailed;

    /**
     * Written only inside prepareReflection, before reflectionReady becomes true, so any thread
     * that reads true also sees these handles.
     */
    private static volatile Object invaderRegistryInstance;
    private static volatile Method invaderRegistryGetKeys;
    private static volatile Method invaderRegistryGetValue;
    private static volatile Method invaderRegistryGetRandomItem;
    private static volatile Method invaderEntityType;
    private static volatile Method invaderInitBoss;

    private static volatile Method genContextForPlayer;

    private ApothicBossSpawnEvents() {
    }

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // A mob that already has the apoth.boss flag in its persistent data is never converted
        // again here.
        if (mob.getPersistentData().getBoolean("apoth.boss")) {
            return;
        }

        ApothicBossSpawnConfig cfg = ApothicBossSpawnConfig.get();
        if (!cfg.enabled) {
            return;
        }

        ResourceLocation id = mob.getType().builtInRegistryHolder().key().location();
        double chance = targetBossChance(id, cfg);
        if (chance <= 0.0D) {
            return;
        }

        // nextDouble is in [0, 1), so a chance of 0.1 passes about 10% of the time, and a chance
        // of 1 or more always passes.
        if (mob.getRandom().nextDouble() > chance) {
            return;
        }

        // The boss context is built from a player, so without a player in range the mob stays
        // unchanged.
        Player player = level.getNearestPlayer(mob, cfg.playerSearchRangeBlocks);
        if (player == null) {
            return;
        }

        if (!prepareReflection()) {
            return;
        }

        // The same base chance is reused to scale the grade roll, and only after a successful
        // conversion.
        try {
            if (tryApplyInvaderBoss(mob, player)) {
                applyTieredGradeIfRolled(mob, chance, cfg);
            }
        } catch (Throwable ex) {
            ApothicNightmaresMod.LOGGER.debug("Failed applying apothic boss conversion to {}: {}", id, ex.toString());
        }
    }

    /**
     * Returns true only when initBoss was invoked without throwing. Reflection errors are logged
     * at debug level and reported as false.
     */
    public static boolean tryApplyInvaderBoss(Mob mob, Player player) {
        if (mob == null || player == null) {
            return false;
        }
        if (!prepareReflection()) {
            return false;
        }

        try {
            Object ctx = genContextForPlayer.invoke(null, player);
            Object invader = findMatchingInvader(mob);
            if (invader == null) {
                // The fallback draws a random invader for the player's context, which may be
                // defined for a different entity type; it is still applied to this mob.
                invader = invaderRegistryGetRandomItem.invoke(invaderRegistryInstance, ctx);
            }
            if (invader == null) {
                return false;
            }
            // Passes null as the loot rarity argument.
            invaderInitBoss.invoke(invader, mob, ctx, null);
            return true;
        } catch (Throwable ex) {
            ApothicNightmaresMod.LOGGER.debug("Failed applying invader boss to {}: {}", mob.getType().builtInRegistryHolder().key().location(), ex.toString());
            return false;
        }
    }

    /**
     * Matches on the id path only, whatever the namespace. Charybdis is checked first, so a path
     * containing both words gets the Charybdis chance.
     */
    private static double targetBossChance(ResourceLocation id, ApothicBossSpawnConfig cfg) {
        String path = id.getPath();
        if (path.contains("charybdis")) {
            return cfg.charybdisBossChance;
        }
        if (path.contains("otherworlder")) {
            return cfg.otherworlderBossChance;
        }
        return 0.0D;
    }

    /**
     * Scans every registry key in order and returns the first invader whose entity type is the
     * same object as the mob's type; entries with null values are skipped.
     */
    private static Object findMatchingInvader(Mob mob) throws Exception {
        Iterable<?> keys = (Iterable<?>) invaderRegistryGetKeys.invoke(invaderRegistryInstance);
        for (Object key : keys) {
            Object invader = invaderRegistryGetValue.invoke(invaderRegistryInstance, key);
            if (invader == null) {
                continue;
            }
            Object entityType = invaderEntityType.invoke(invader);
            if (entityType == mob.getType()) {
                return invader;
            }
        }
        return null;
    }

    private static void applyTieredGradeIfRolled(Mob mob, double baseChance, ApothicBossSpawnConfig cfg) {
        if (!cfg.enableTieredBossGrades) {
            return;
        }
        if (mob.getPersistentData().contains(GRADE_KEY)) {
            return;
        }

        // Example: with a base of 0.2, a genesis divisor of 20 and a god divisor of 4, a roll up
        // to 0.01 gives genesis, a roll above 0.01 up to 0.05 gives god, and anything higher gives
        // no grade. Genesis is checked first, so it wins where the ranges overlap. A divisor of 0
        // makes the chance infinite.
        double genesisChance = baseChance / cfg.genesisGradeChanceDivisor;
        double godChance = baseChance / cfg.godGradeChanceDivisor;
        double roll = mob.getRandom().nextDouble();

        if (roll <= genesisChance) {
            applyGrade(mob, "genesis", cfg.genesisGradeHealthMultiplier, cfg.genesisGradeAttackMultiplier, cfg.genesisGradeMainhandItem, true);
        } else if (roll <= godChance) {
            applyGrade(mob, "god", cfg.godGradeHealthMultiplier, cfg.godGradeAttackMultiplier, cfg.godGradeMainhandItem, false);
        }
    }

    private static void applyGrade(Mob mob, String grade, double hpMult, double atkMult, String mainhandItemId, boolean genesis) {
        // The grade is recorded before any attribute or equipment change.
        mob.getPersistentData().putString(GRADE_KEY, grade);

        var hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hpMult > 0D) {
            // ADD_MULTIPLIED_TOTAL scales the final value by (1 + hpMult), so 40 max health with
            // hpMult 1.5 becomes 100.
            hp.addOrReplacePermanentModifier(new AttributeModifier(genesis ? GENESIS_HP_ID : GOD_HP_ID, hpMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Refills health so the mob starts at its new maximum instead of its old health value.
            mob.setHealth(mob.getMaxHealth());
        }

        var atk = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null && atkMult > 0D) {
            atk.addOrReplacePermanentModifier(new AttributeModifier(genesis ? GENESIS_ATK_ID : GOD_ATK_ID, atkMult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        // Armor is fixed per grade and skipped for any item the registry does not have; only the
        // main hand comes from config.
        equipIfPresent(mob, EquipmentSlot.HEAD, genesis ? "tensura:hihiirokane_helmet" : "tensura:pure_magisteel_helmet");
        equipIfPresent(mob, EquipmentSlot.CHEST, genesis ? "tensura:hihiirokane_chestplate" : "tensura:pure_magisteel_chestplate");
        equipIfPresent(mob, EquipmentSlot.LEGS, genesis ? "tensura:hihiirokane_leggings" : "tensura:pure_magisteel_leggings");
        equipIfPresent(mob, EquipmentSlot.FEET, genesis ? "tensura:hihiirokane_boots" : "tensura:pure_magisteel_boots");
        equipIfPresent(mob, EquipmentSlot.MAINHAND, mainhandItemId);
    }

    /**
     * Leaves the slot unchanged when the id does not parse or names no item, since the item
     * registry returns air for unknown ids.
     */
    private static void equipIfPresent(Mob mob, EquipmentSlot slot, String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) {
            return;
        }
        mob.setItemSlot(slot, new ItemStack(item));
    }

    /**
     * Any Throwable during lookup, such as a missing class or a changed method signature, marks
     * reflection as failed for good.
     */
    private static boolean prepareReflection() {
        if (reflectionReady) {
            return true;
        }
        if (reflectionFailed) {
            return false;
        }
        try {
            Class<?> invaderRegistryClass = Class.forName("dev.shadowsoffire.apotheosis.mobs.registries.InvaderRegistry");
            Field instanceField = invaderRegistryClass.getField("INSTANCE");
            invaderRegistryInstance = instanceField.get(null);

            invaderRegistryGetKeys = invaderRegistryClass.getMethod("getKeys");
            invaderRegistryGetValue = invaderRegistryClass.getMethod("getValue", ResourceLocation.class);
            invaderRegistryGetRandomItem = invaderRegistryClass.getMethod("getRandomItem", Class.forName("dev.shadowsoffire.apotheosis.tiers.GenContext"));

            Class<?> invaderClass = Class.forName("dev.shadowsoffire.apotheosis.mobs.types.Invader");
            invaderEntityType = invaderClass.getMethod("entity");

            Class<?> lootRarityClass = Class.forName("dev.shadowsoffire.apotheosis.loot.LootRarity");
            invaderInitBoss = invaderClass.getMethod("initBoss", Mob.class, Class.forName("dev.shadowsoffire.apotheosis.tiers.GenContext"), lootRarityClass);

            Class<?> genContextClass = Class.forName("dev.shadowsoffire.apotheosis.tiers.GenContext");
            genContextForPlayer = genContextClass.getMethod("forPlayer", Player.class);

            // Set last, so the flag only becomes true after every handle above has been assigned.
            reflectionReady = true;
            return true;
        } catch (Throwable ignored) {
            reflectionFailed = true;
            return false;
        }
    }
}
