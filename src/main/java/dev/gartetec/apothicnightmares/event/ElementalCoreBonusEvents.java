/*
 * Each server tick, gives a living entity attribute bonuses based on the Tensura element cores
 * inside the bundle contents of its main-hand item. onLivingTick counts each core type and caps
 * each count at cfg.maxCoresCounted. It multiplies each count by its per-core config value and
 * writes one transient modifier per element under a fixed id. The apply and remove helpers share
 * that id scheme, so each tick replaces the previous modifier instead of stacking it. When the
 * feature is off, the hand is empty or there is no bundle content, clearBonuses strips all five
 * modifiers, and both paths clamp health to the new maximum.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.config.ElementalCoreBonusConfig;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class ElementalCoreBonusEvents {
    /**
     * Core item ids are compared against the registry key of each stack in the bundle; stacks of
     * any other item add nothing.
     */
    private static final ResourceLocation WIND_CORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "element_core_wind");
    private static final ResourceLocation FIRE_CORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "element_core_fire");
    private static final ResourceLocation EARTH_CORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "element_core_earth");
    private static final ResourceLocation SPATIAL_CORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "element_core_spatial");
    private static final ResourceLocation WATER_CORE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "element_core_water");

    /**
     * Fixed modifier ids let a later tick remove exactly the modifier an earlier tick added, so at
     * most one bonus per element is present on an entity.
     */
    private static final ResourceLocation WIND_MOD_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "core_bonus_wind_dodge");
    private static final ResourceLocation FIRE_MOD_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "core_bonus_fire_crit_damage");
    private static final ResourceLocation EARTH_MOD_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "core_bonus_earth_armor");
    private static final ResourceLocation SPATIAL_MOD_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "core_bonus_spatial_reach");
    private static final ResourceLocation WATER_MOD_ID = ResourceLocation.fromNamespaceAndPath("apothicnightmares", "core_bonus_water_health");

    // Attribute IDs
    private static final ResourceLocation DODGE_ATTR_ID = ResourceLocation.fromNamespaceAndPath("tensura", "projectile_dodge_chance");
    /**
     * These two attributes are resolved through the attribute registry on every call, so if
     * neither is registered the wind and fire bonuses are silently skipped.
     */
    private static final ResourceLocation CRIT_ATTR_ID = ResourceLocation.fromNamespaceAndPath("manascore_attribute", "critical_damage_multiplier");

    private ElementalCoreBonusEvents() {
    }

    /**
     * Runs after the entity's own tick and recomputes every bonus from scratch each time, so
     * changing the bundle or the held item takes effect on the next tick.
     */
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Modifiers are only changed on the logical server.
        if (living.level().isClientSide()) {
            return;
        }

        ElementalCoreBonusConfig cfg = ElementalCoreBonusConfig.get();
        // Clearing here, not just returning, removes bonuses that were applied before the config
        // was disabled.
        if (!cfg.enabled) {
            clearBonuses(living);
            return;
        }

        ItemStack held = living.getMainHandItem();
        if (held.isEmpty()) {
            clearBonuses(living);
            return;
        }

        // Non-bundle items yield BundleContents.EMPTY, so they take the clear path the same way an
        // empty bundle does.
        BundleContents contents = held.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        if (contents == BundleContents.EMPTY || contents.size() <= 0) {
            clearBonuses(living);
            return;
        }

        int wind = 0;
        int fire = 0;
        int earth = 0;
        int spatial = 0;
        int water = 0;

        for (ItemStack coreStack : contents.items()) {
            if (coreStack.isEmpty()) {
                continue;
            }

            ResourceLocation id = coreStack.getItemHolder().getKey().location();
            // Capping happens twice: per stack here and per element total below; e.g. with
            // maxCoresCounted 3 and two wind stacks of 2, each counts 2, the sum is 4, and the
            // later cap brings it to 3.
            int count = Math.min(coreStack.getCount(), cfg.maxCoresCounted);

            if (WIND_CORE_ID.equals(id)) wind += count;
            else if (FIRE_CORE_ID.equals(id)) fire += count;
            else if (EARTH_CORE_ID.equals(id)) earth += count;
            else if (SPATIAL_CORE_ID.equals(id)) spatial += count;
            else if (WATER_CORE_ID.equals(id)) water += count;
        }

        wind = Math.min(wind, cfg.maxCoresCounted);
        fire = Math.min(fire, cfg.maxCoresCounted);
        earth = Math.min(earth, cfg.maxCoresCounted);
        spatial = Math.min(spatial, cfg.maxCoresCounted);
        water = Math.min(water, cfg.maxCoresCounted);

        // A count of 0 gives an amount of 0, which makes apply remove the modifier and add
        // nothing.
        applyById(living, DODGE_ATTR_ID, WIND_MOD_ID, wind * cfg.windDodgeChancePerCore,
                AttributeModifier.Operation.ADD_VALUE);
        applyById(living, CRIT_ATTR_ID, FIRE_MOD_ID, fire * cfg.fireCritDamageMultiplierPerCore,
                AttributeModifier.Operation.ADD_VALUE);

        applyDirect(living, Attributes.ARMOR, EARTH_MOD_ID, earth * cfg.earthArmorPerCore,
                AttributeModifier.Operation.ADD_VALUE);

        applyDirect(living, Attributes.ENTITY_INTERACTION_RANGE, SPATIAL_MOD_ID,
                spatial * cfg.spatialEntityReachPerCore, AttributeModifier.Operation.ADD_VALUE);

        applyDirect(living, Attributes.MAX_HEALTH, WATER_MOD_ID, water * cfg.waterHealthPerCore,
                AttributeModifier.Operation.ADD_VALUE);

        // Losing cores lowers max health, so current health is clamped; e.g. health 26 with max
        // health dropping from 26 to 20 is set to 20.
        if (living.getHealth() > living.getMaxHealth()) {
            living.setHealth(living.getMaxHealth());
        }
    }

    /**
     * Called every tick while no bonus applies, so it only removes by id and makes no checks of
     * its own beyond the null guards in the helpers.
     */
    private static void clearBonuses(LivingEntity living) {
        removeById(living, DODGE_ATTR_ID, WIND_MOD_ID);
        removeById(living, CRIT_ATTR_ID, FIRE_MOD_ID);
        removeDirect(living, Attributes.ARMOR, EARTH_MOD_ID);
        removeDirect(living, Attributes.ENTITY_INTERACTION_RANGE, SPATIAL_MOD_ID);
        removeDirect(living, Attributes.MAX_HEALTH, WATER_MOD_ID);
        // Same clamp as in onLivingTick, needed because removing the water modifier can drop max
        // health below current health.
        if (living.getHealth() > living.getMaxHealth()) {
            living.setHealth(living.getMaxHealth());
        }
    }

    /**
     * Used for attributes owned by other mods, looked up by id; if the registry lookup returns
     * null, the bonus is not applied.
     */
    private static void applyById(
            LivingEntity living,
            ResourceLocation attrId,
            ResourceLocation modId,
            double amount,
            AttributeModifier.Operation op) {
        Attribute attr = BuiltInRegistries.ATTRIBUTE.get(attrId);
        if (attr == null) return;
        // The entity may not have this attribute, in which case getAttribute gives null and apply
        // returns without doing anything.
        AttributeInstance inst = living.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr));
        apply(inst, modId, amount, op);
    }

    private static void removeById(LivingEntity living, ResourceLocation attrId, ResourceLocation modId) {
        Attribute attr = BuiltInRegistries.ATTRIBUTE.get(attrId);
        if (attr == null) return;
        AttributeInstance inst = living.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attr));
        if (inst != null) inst.removeModifier(modId);
    }

    /**
     * Used for vanilla attributes whose holders are always available, so no registry lookup is
     * needed.
     */
    private static void applyDirect(
            LivingEntity living,
            Holder<Attribute> holder,
            ResourceLocation modId,
            double amount,
            AttributeModifier.Operation op) {
        AttributeInstance inst = living.getAttribute(holder);
        apply(inst, modId, amount, op);
    }

    private static void removeDirect(LivingEntity living, Holder<Attribute> holder, ResourceLocation modId) {
        AttributeInstance inst = living.getAttribute(holder);
        if (inst != null) inst.removeModifier(modId);
    }

    /**
     * Removing before adding keeps one modifier per id. Transient modifiers are not saved with the
     * entity, and an amount of 0 or less, such as from a negative per-core config, leaves no
     * modifier.
     */
    private static void apply(AttributeInstance inst, ResourceLocation modId, double amount, AttributeModifier.Operation op) {
        if (inst == null) return;
        inst.removeModifier(modId);
        if (amount > 0.0D) {
            inst.addTransientModifier(new AttributeModifier(modId, amount, op));
        }
    }
}
