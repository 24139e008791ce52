// Stand-in for Minecraft's vanilla attributes that the mod names.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Attributes here carry only a default value and have no clamping range like Minecraft's
 * RangedAttribute.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0D);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", 3.0D);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7D);

    private Attributes() {}

    private static Holder<Attribute> register(String id, double defaultValue) {
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(Registry.register(BuiltInRegistries.ATTRIBUTE, ResourceLocation.parse(id), new Attribute(defaultValue)));
    }
}
