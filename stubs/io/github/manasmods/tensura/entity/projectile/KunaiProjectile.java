// Stand-in for Tensura's thrown kunai: an arrow-like projectile of entity type tensura:kunai.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class KunaiProjectile extends AbstractArrow {
    public static final EntityType<KunaiProjectile> KUNAI = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "kunai"), new EntityType<KunaiProjectile>(KunaiProjectile::new));

    public KunaiProjectile(EntityType<? extends KunaiProjectile> type, Level level) {
        super(type, level);
    }

    public KunaiProjectile(Level level, LivingEntity owner, ItemStack pickupItem, boolean pickupAllowed) {
        this(KUNAI, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY(), owner.getZ());
        this.pickup = pickupAllowed ? Pickup.ALLOWED : Pickup.DISALLOWED;
    }
}
