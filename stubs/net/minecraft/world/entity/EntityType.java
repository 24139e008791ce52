// Stand-in for Minecraft's EntityType: creates its entities and knows its registry id.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Mob> PIG = register("pig", Mob::new);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    public static final EntityType<Player> PLAYER = register("player", null);

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id), new EntityType<>(factory));
    }

    /**
     * Nothing checks feature flags here, while Minecraft gives null for a type that is disabled in
     * the level.
     */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return (Holder.Reference<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
