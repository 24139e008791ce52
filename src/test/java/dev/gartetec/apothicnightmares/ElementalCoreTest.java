/*
 * Checks the per-tick bonus that elemental cores give a mob. Cores are placed as bundle contents
 * inside the held sword, an entity tick event is posted, and the mob's attributes are read back.
 * Attributes the mob may lack are registered on demand so the handler has something to modify. A
 * later tick with an empty hand shows that the bonuses are removed again.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ElementalCoreTest {
    private static final Holder<Attribute> DODGE = attribute("tensura:projectile_dodge_chance");
    private static final Holder<Attribute> CRIT = attribute("manascore_attribute:critical_damage_multiplier");

    private final Mob mob = Harness.mob("minecraft:zombie");

    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * Looks the id up first, so an attribute already registered elsewhere is not registered a
     * second time.
     */
    private static Holder<Attribute> attribute(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(BuiltInRegistries.ATTRIBUTE.getOptional(rl)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ATTRIBUTE, rl, new Attribute(0))));
    }

    private static ItemStack cores(String element, int count) {
        return new ItemStack(Harness.item("tensura:element_core_" + element), count);
    }

    private double tickAndGet(ItemStack... contents) {
        ItemStack held = Harness.stack("minecraft:iron_sword");
        // The cores ride in the bundle-contents component of a plain sword, not in a bundle item.
        held.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(contents)));
        mob.setItemSlot(EquipmentSlot.MAINHAND, held);
        // Returns projectile dodge after one tick; the other attributes are read by the caller.
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(mob));
        return mob.getAttribute(DODGE).getValue();
    }

    @Test
    void eachHeldCoreAddsItsElementBonus() {
        assertEquals(10.0D, tickAndGet(cores("wind", 2), cores("fire", 1), cores("earth", 3), cores("spatial", 1), cores("water", 2)));
        assertEquals(0.15D, mob.getAttribute(CRIT).getValue(), 1e-9);
        assertEquals(6.0D, mob.getAttribute(Attributes.ARMOR).getValue());
        assertEquals(3.5D, mob.getAttribute(Attributes.ENTITY_INTERACTION_RANGE).getValue());
        // Max health 28 is the base 20 plus 8 from the two water cores, whose modifier is then
        // read by its id.
        assertEquals(28.0F, mob.getMaxHealth());
        assertEquals(8.0D, mob.getAttribute(Attributes.MAX_HEALTH)
                .getModifier(ResourceLocation.parse("apothicnightmares:core_bonus_water_health")).amount());
    }

    @Test
    void coresAreCappedAndBonusesClearedWhenNothingIsHeld() {
        // Ten wind cores and thirty water cores are offered, with a diamond between them. Dodge
        // stops at 40 and max health at 52, which is 20 plus eight water cores at 4 each, matching
        // the eight-core cap named in the message.
        assertEquals(40.0D, tickAndGet(cores("wind", 5), Harness.stack("minecraft:diamond"), cores("wind", 5), cores("water", 30)),
                "8 cores at most");
        assertEquals(52.0F, mob.getMaxHealth());
        // Health is filled to the raised max so the clamp on removal is visible.
        mob.setHealth(52.0F);
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(mob));
        assertEquals(0.0D, mob.getAttribute(DODGE).getValue());
        // The empty hand drops max health back to the base 20.
        assertEquals(20.0F, mob.getMaxHealth());
        assertEquals(20.0F, mob.getHealth(), "health clamped to the lowered max");
    }
}
