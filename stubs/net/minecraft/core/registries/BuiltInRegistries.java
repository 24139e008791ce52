// Stand-in for Minecraft's built-in registries; loads the vanilla entries the mod names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.parse("item")), ResourceLocation.parse("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.parse("entity_type")), ResourceLocation.parse("pig"));
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.parse("attribute")), null);
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.parse("mob_effect")), null);

    // Loads the vanilla entries; a class already loading on this thread is left to finish.
    private static final Object[] VANILLA = {Items.AIR, EntityType.PIG, Attributes.MAX_HEALTH, MobEffects.MOVEMENT_SLOWDOWN, Blocks.WHEAT};

    private BuiltInRegistries() {}
}
