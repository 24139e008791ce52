/*
 * Adds config-gated engravement powers through NeoForge event handlers. A melee hit with the
 * kanabo imprisonment enchantment in the main hand applies a timed imprisonment effect, and arrows
 * whose owner holds a spatial bow get flat bonus damage and are pushed forward each tick. A held
 * item with the EP Flow enchantment is repaired by spending magicule, a sickle with the reaping
 * enchantment replaces mature wheat drops, and kunai projectiles spawn extra clones. Each handler
 * reads EngravementPowerConfig.get() first and does nothing when it is disabled, and item kinds
 * are matched by substrings of the registry path. State between calls lives in entity persistent
 * data: a cooldown deadline on the attacker and a clone marker on arrows.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.compat.tensura.EnchantIdExtractor;
import dev.gartetec.apothicnightmares.compat.tensura.ReflectiveTensuraMagicule;
import dev.gartetec.apothicnightmares.config.EngravementPowerConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

// cSpell:words hipokte infinite_imprisonment
public final class NewEngravementPowerEvents {

    /**
     * Key for a game-time deadline stored on the attacker; imprisonment can fire again once the
     * level's game time reaches it.
     */
    private static final String KANABO_COOLDOWN_TAG = "apothicnightmares.kanabo_imprisonment_cooldown_until";
    /**
     * Key for a boolean marker on clones and on originals that have already been cloned, checked
     * in onEntityJoinLevel so they are not cloned again.
     */
    private static final String KUNAI_MULTI_TAG = "apothicnightmares.kunai_multishot_clone";

    // Tensura custom Infinite Imprisonment effect id: tensura:infinite_imprisonment
    private static final ResourceLocation INFINITE_IMPRISONMENT_EFFECT = ResourceLocation.fromNamespaceAndPath("tensura", "infinite_imprisonment");

    // Tensura warp shot attribute id
    private static final ResourceLocation WARP_SHOT_ATTRIBUTE = ResourceLocation.fromNamespaceAndPath("tensura", "warp_shot");

    private NewEngravementPowerEvents() {
    }

    /**
     * Runs two independent checks on one incoming hit, the imprisonment proc and then the arrow
     * bonus, so both can apply to the same hit.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        EngravementPowerConfig cfg = EngravementPowerConfig.get();
        if (!cfg.enabled) {
            return;
        }

        LivingEntity target = event.getEntity();
        DamageSource src = event.getSource();
        // getEntity is the responsible entity, which for projectiles is the shooter rather than
        // the projectile; non-living sources give null and skip the melee step.
        LivingEntity attacker = src.getEntity() instanceof LivingEntity living ? living : null;


        // 1) Kanabo Imprisonment-like melee proc
        if (attacker != null) {
            ItemStack mainHand = attacker.getMainHandItem();
            if (!mainHand.isEmpty()) {
                Set<ResourceLocation> enchants = EnchantIdExtractor.allEnchantmentIds(mainHand);
                // The cooldown is enforced inside tryApplyKanaboImprisonment, so every qualifying
                // hit reaches it.
                if (enchants.contains(cfg.kanaboImprisonmentId)) {
                    tryApplyKanaboImprisonment(attacker, target, cfg);
                }
            }
        }

        // 2) Spatial bow extra damage
        if (src.getDirectEntity() instanceof AbstractArrow arrow) {
            if (arrow.getOwner() instanceof LivingEntity owner) {
                ItemStack mainHand = owner.getMainHandItem();
                if (!mainHand.isEmpty() && EnchantIdExtractor.allEnchantmentIds(mainHand).contains(cfg.spatialBowId)) {
                    // The bonus is flat and uses the owner's main hand at impact time: 6 damage
                    // with spatialBonusDamage 2 and severanceBonusDamage 1 becomes 9.
                    event.setAmount(event.getAmount() + cfg.spatialBonusDamage + cfg.severanceBonusDamage);
                }
            }
        }
    }

    /**
     * Server-side per-entity tick: it strips misplaced restricted engravements from living
     * entities, then warps arrows or runs EP Flow repair for players.
     */
    public static void onLivingTick(EntityTickEvent.Post event) {
        EngravementPowerConfig cfg = EngravementPowerConfig.get();
        if (!cfg.enabled) {
            return;
        }

        Entity raw = event.getEntity();
        if (raw.level().isClientSide()) {
            return;
        }

        // If an item has a restricted engravement but is not the required item type,
        // remove that engravement.
        if (raw instanceof LivingEntity living) {
            // Runs every tick for every living entity, and for players it also walks the whole
            // main inventory list.
            sanitizeRestrictedEngravements(living, cfg);
        }

        // Spatial bow: warp arrow forward when the owner's held bow has the spatial bow enchant
        if (raw instanceof AbstractArrow arrow) {
            tickSpatialBowWarpShot(arrow, cfg);
            // Arrows are never living entities, so returning here only ends the tick for them.
            return;
        }

        // EP Flow: slowly repair held item while consuming MP
        if (raw instanceof Player player) {
            ItemStack held = player.getMainHandItem();
            if (held.isEmpty()) {
                return;
            }

            if (!EnchantIdExtractor.allEnchantmentIds(held).contains(cfg.epFlowRepairId)) {
                return;
            }

            if (!held.isDamaged()) {
                return;
            }

            // Repair is capped by both the per-tick limit and the remaining damage, so a limit of
            // 3 on an item with 2 damage gives 2.
            int maxRepair = Math.min(cfg.epFlowMaxDurabilityPerTick, held.getDamageValue());
            if (maxRepair <= 0) {
                return;
            }

            // With 5 MP per point, 2 points need 10.
            double neededMagicule = maxRepair * cfg.epFlowMpPerDurability;

            // Try full required magicule first
            if (ReflectiveTensuraMagicule.consumeMagicule(player, neededMagicule)) {
                held.setDamageValue(Math.max(0, held.getDamageValue() - maxRepair));
                return;
            }

            // Not enough for max repair: drain remaining magicule and repair proportional amount
            double available = ReflectiveTensuraMagicule.getMagicule(player);
            // Affordable points are rounded down, so 7 available at 5 per point gives 1, and under
            // 5 available gives 0 and stops.
            int partialRepair = (int) Math.floor(available / cfg.epFlowMpPerDurability);
            if (partialRepair <= 0) {
                return;
            }

            partialRepair = Math.min(partialRepair, maxRepair);

            // The partial repair is applied only if this second consume succeeds.
            if (ReflectiveTensuraMagicule.consumeMagicule(player, partialRepair * cfg.epFlowMpPerDurability)) {
                held.setDamageValue(Math.max(0, held.getDamageValue() - partialRepair));
            }
            return;
        }
    }

    /**
     * Sickle: Hipokte-like restricted reaping.
     * Requires the restricted engravement on the exact sickle item.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Acts only in a server level, with a non-null player, on fully grown wheat broken by a
        // main-hand item that has the reaping enchantment and whose registry path contains
        // "sickle".
        EngravementPowerConfig cfg = EngravementPowerConfig.get();
        if (!cfg.enabled) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Player player = event.getPlayer();
        if (player == null) {
            return;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return;
        }

        // Exact item requirement: sickle only
        if (!EnchantIdExtractor.allEnchantmentIds(held).contains(cfg.sickleHipokteReapingId)) {
            return;
        }
        String itemPath = held.getItemHolder().getKey().location().getPath();
        if (!itemPath.contains("sickle")) {
            return;
        }

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // Immature crops and non-crop blocks fail here, so they break normally.
        if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) {
            return;
        }

        // Only do this for wheat
        if (!state.is(Blocks.WHEAT)) {
            return;
        }

        // Cancelling stops the normal break, and destroyBlock with drops off removes the block
        // without its usual loot, so only the stacks popped below drop.
        event.setCanceled(true);
        level.destroyBlock(pos, false, player);

        // Each configured id falls back to vanilla wheat or wheat seeds when it does not parse,
        // does not resolve, or resolves to air.
        Item grass = resolveItem(cfg.hipokuteGrassItemId, Items.WHEAT);
        Item seeds = resolveItem(cfg.hipokuteSeedsItemId, Items.WHEAT_SEEDS);

        pop(level, pos, new ItemStack(grass, 1));
        // nextInt(2) returns 0 or 1, so one or two seeds drop.
        pop(level, pos, new ItemStack(seeds, 1 + level.random.nextInt(2)));
    }

    /**
     * Kunai: restricted multishot.
     * Requires the restricted engravement on the exact kunai item.
     */
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Runs on each server-side arrow join and spawns cfg.kunaiExtraProjectiles clones when the
        // owner's held kunai carries the multishot enchantment.
        EngravementPowerConfig cfg = EngravementPowerConfig.get();
        if (!cfg.enabled) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (!(event.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }

        // Prevent recursive cloning
        if (arrow.getPersistentData().getBoolean(KUNAI_MULTI_TAG)) {
            return;
        }

        if (!(arrow.getOwner() instanceof LivingEntity owner)) {
            return;
        }

        ItemStack mainHand = owner.getMainHandItem();
        if (mainHand.isEmpty()) {
            return;
        }

        // Exact item requirement: kunai only
        if (!isKunai(mainHand)) {
            return;
        }
        if (!EnchantIdExtractor.allEnchantmentIds(mainHand).contains(cfg.kunaiMultishotId)) {
            return;
        }

        // Ensure the projectile's entity type is a kunai
        var entityType = arrow.getType();
        // The projectile's entity-type path must also contain "kunai", not just the held item's
        // path.
        ResourceLocation entityTypeId = entityType.builtInRegistryHolder().key().location();
        if (!entityTypeId.getPath().contains("kunai")) {
            return;
        }

        if (cfg.kunaiExtraProjectiles <= 0) {
            return;
        }

        Vec3 delta = arrow.getDeltaMovement();

        // A clone that cannot be built is skipped, so fewer extras than configured may appear.
        for (int i = 0; i < cfg.kunaiExtraProjectiles; i++) {
            AbstractArrow clone = cloneArrowLike(arrow, owner);
            if (clone == null) {
                continue;
            }

            // minor spread pattern
            double spread = 0.03D * (i - (cfg.kunaiExtraProjectiles - 1) / 2.0D);
            clone.setDeltaMovement(delta.x + spread, delta.y, delta.z - spread);
            clone.pickup = AbstractArrow.Pickup.DISALLOWED;
            clone.getPersistentData().putBoolean(KUNAI_MULTI_TAG, true);

            // Scales the original base damage and clamps it: base 2.0 with multiplier 0.5 gives
            // 1.0, and a multiplier of 0 is raised to 0.1, which gives 0.2 and then the 0.5 floor.
            double baseDamage = Math.max(0.5D, arrow.getBaseDamage() * Math.max(0.1D, cfg.kunaiProjectileDamageMultiplier));
            clone.setBaseDamage(baseDamage);

            level.addFreshEntity(clone);
        }
        // Marks the original after cloning so it does not produce more clones if it joins a level
        // again.
        arrow.getPersistentData().putBoolean(KUNAI_MULTI_TAG, true);
    }

    private static void tryApplyKanaboImprisonment(LivingEntity attacker, LivingEntity target, EngravementPowerConfig cfg) {
        // A missing tag reads as 0, so the first qualifying hit always passes.
        long now = attacker.level().getGameTime();
        long cooldownUntil = attacker.getPersistentData().getLong(KANABO_COOLDOWN_TAG);
        if (now < cooldownUntil) {
            return;
        }

        Holder<MobEffect> effect = resolveInfiniteImprisonmentOrFallback();
        // Amplifier 4 applies only to the vanilla slowness fallback, and the Tensura effect uses
        // amplifier 0.
        target.addEffect(new MobEffectInstance(effect, cfg.kanaboDurationTicks, effect == MobEffects.MOVEMENT_SLOWDOWN ? 4 : 0));

        // The deadline counts from this hit: at game time 1000 with a 200-tick cooldown, procs are
        // blocked until 1200.
        attacker.getPersistentData().putLong(KANABO_COOLDOWN_TAG, now + cfg.kanaboCooldownTicks);
    }

    private static Holder<MobEffect> resolveInfiniteImprisonmentOrFallback() {
        // A null lookup means the Tensura effect is not registered, so vanilla slowness is used
        // instead.
        var effect = BuiltInRegistries.MOB_EFFECT.get(INFINITE_IMPRISONMENT_EFFECT);
        if (effect != null) {
            return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
        }
        return MobEffects.MOVEMENT_SLOWDOWN;
    }

    /**
     * Returns the fallback for unparsable ids and for lookups that give null or air; the air check
     * catches unknown ids that resolve to the item registry's default.
     */
    private static Item resolveItem(String idString, Item fallback) {
        ResourceLocation id = ResourceLocation.tryParse(idString);
        if (id == null) {
            return fallback;
        }
        Item out = BuiltInRegistries.ITEM.get(id);
        if (out == null || out == Items.AIR) {
            return fallback;
        }
        return out;
    }

    private static void pop(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        Block.popResource(level, pos, stack);
    }

    /**
     * The kanabo enchantment must sit on a kanabo and the kunai multishot enchantment on a kunai.
     * Any other stack checked here loses it, and only both hands plus a player's main inventory
     * list are examined.
     */
    private static void sanitizeRestrictedEngravements(LivingEntity living, EngravementPowerConfig cfg) {
        // Check main hand and offhand
        stripIfInvalid(living, living.getMainHandItem(), cfg.kanaboImprisonmentId, NewEngravementPowerEvents::isKanabo);
        stripIfInvalid(living, living.getOffhandItem(), cfg.kanaboImprisonmentId, NewEngravementPowerEvents::isKanabo);
        stripIfInvalid(living, living.getMainHandItem(), cfg.kunaiMultishotId, NewEngravementPowerEvents::isKunai);
        stripIfInvalid(living, living.getOffhandItem(), cfg.kunaiMultishotId, NewEngravementPowerEvents::isKunai);

        // Player inventory
        if (living instanceof Player player) {
            for (ItemStack stack : player.getInventory().items) {
                stripIfInvalid(living, stack, cfg.kanaboImprisonmentId, NewEngravementPowerEvents::isKanabo);
                stripIfInvalid(living, stack, cfg.kunaiMultishotId, NewEngravementPowerEvents::isKunai);
            }
        }
    }

    /**
     * Removes the enchantment only when the stack is non-empty, carries it, and fails the
     * validator.
     */
    private static void stripIfInvalid(LivingEntity holder, ItemStack stack, ResourceLocation enchantId, Predicate<ItemStack> validator) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        if (!EnchantIdExtractor.allEnchantmentIds(stack).contains(enchantId)) {
            return;
        }

        if (validator.test(stack)) {
            return;
        }

        removeEnchantById(stack, enchantId, holder);
    }

    private static void removeEnchantById(ItemStack stack, ResourceLocation enchantId, LivingEntity context) {
        // lookupOrThrow throws if the enchantment registry is missing, and an id that is not in it
        // leaves the stack unchanged.
        var lookup = context.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Optional<Holder.Reference<Enchantment>> opt =
            lookup.get(ResourceKey.create(Registries.ENCHANTMENT, enchantId));

        if (opt.isEmpty()) {
            return;
        }

        var holder = opt.get();
        // Rewrites the stack's enchantments, removing every entry equal to the resolved holder.
        EnchantmentHelper.updateEnchantments(stack, mutable -> mutable.removeIf(h -> h.equals(holder)));
    }

    private static boolean isKanabo(ItemStack stack) {
        // Any namespace qualifies because the match is a substring of the registry path.
        String path = stack.getItemHolder().getKey().location().getPath();
        return path.contains("kanabo");
    }

    private static boolean isKunai(ItemStack stack) {
        String path = stack.getItemHolder().getKey().location().getPath();
        return path.contains("kunai");
    }

    /**
     * Each server tick, an airborne arrow is moved 0.85 blocks along its direction on top of its
     * normal motion and the owner gets the warp shot modifier, but only if the owner's current
     * main hand is bow-like and has the spatial bow enchantment.
     */
    private static void tickSpatialBowWarpShot(AbstractArrow arrow, EngravementPowerConfig cfg) {
        if (!(arrow.level() instanceof ServerLevel)) {
            return;
        }

        if (!(arrow.getOwner() instanceof LivingEntity owner)) {
            return;
        }

        ItemStack mainHand = owner.getMainHandItem();
        if (mainHand.isEmpty()) {
            return;
        }
        if (!EnchantIdExtractor.allEnchantmentIds(mainHand).contains(cfg.spatialBowId)) {
            return;
        }
        if (!isBowLike(mainHand)) {
            return;
        }

        Vec3 v = arrow.getDeltaMovement();
        // Near-zero motion is skipped before normalising; motion (0,0,2) normalises to (0,0,1) and
        // moves the arrow +0.85 on z.
        if (v.lengthSqr() < 1.0E-5D || isInGround(arrow)) {
            return;
        }

        Vec3 n = v.normalize();
        arrow.setPos(arrow.getX() + n.x * 0.85D, arrow.getY() + n.y * 0.85D, arrow.getZ() + n.z * 0.85D);

        applyWarpShotAttr(owner);
    }

    private static boolean isInGround(AbstractArrow arrow) {
        try {
            // Reads the private inGround field by reflection, and any failure to find or read it
            // makes the arrow count as airborne.
            Field inGround = AbstractArrow.class.getDeclaredField("inGround");
            inGround.setAccessible(true);
            return inGround.getBoolean(arrow);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isBowLike(ItemStack stack) {
        String path = stack.getItemHolder().getKey().location().getPath();
        return path.contains("bow") || path.contains("crossbow");
    }

    private static void applyWarpShotAttr(LivingEntity owner) {
        // The step is skipped when Tensura's warp shot attribute is not registered, and also when
        // the owner has no instance of it.
        var attr = BuiltInRegistries.ATTRIBUTE.get(WARP_SHOT_ATTRIBUTE);
        if (attr == null) {
            return;
        }

        var inst = owner.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr));
        if (inst == null) {
            return;
        }

        ResourceLocation modId = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "spatial_bow_warp_shot");
        // Removing first keeps a single +1.0 modifier under this id, because adding an id that is
        // already present is rejected.
        inst.removeModifier(modId);
        inst.addTransientModifier(new AttributeModifier(modId, 1.0D, AttributeModifier.Operation.ADD_VALUE));
    }

    private static AbstractArrow cloneArrowLike(AbstractArrow arrow, LivingEntity owner) {
        try {
            // Builds a new arrow of the same runtime class by reflection, since the concrete
            // projectile type is known only at runtime.
            Class<? extends AbstractArrow> cls = arrow.getClass();

            // Try (Level, LivingEntity, ItemStack, boolean)
            try {
                // The first constructor form takes the owner and a one-item copy of the held
                // stack. If it is absent, a position-based form at the original arrow's
                // coordinates is used with a null second stack.
                Constructor<? extends AbstractArrow> ctor = cls.getConstructor(Level.class, LivingEntity.class, ItemStack.class, boolean.class);
                return ctor.newInstance(owner.level(), owner, owner.getMainHandItem().copyWithCount(1), true);
            } catch (NoSuchMethodException ignored) {
            }

            // Try (Level, double, double, double, ItemStack, ItemStack)
            Constructor<? extends AbstractArrow> ctor = cls.getConstructor(Level.class, double.class, double.class, double.class, ItemStack.class, ItemStack.class);
            return ctor.newInstance(owner.level(), arrow.getX(), arrow.getY(), arrow.getZ(), owner.getMainHandItem().copyWithCount(1), null);
        } catch (Exception ignored) {
            // Any reflective failure, including a missing second constructor, yields null and the
            // caller skips that clone.
            return null;
        }
    }
}
