// Stand-in for Minecraft's AbstractArrow: owner, pickup rule, base damage and whether it is stuck in a block.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    protected boolean inGround;
    public Pickup pickup = Pickup.DISALLOWED;
    private Entity owner;
    private double baseDamage = 2.0D;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    /**
     * Minecraft's CREATIVE_ONLY pickup mode is missing from this stub.
     */
    public enum Pickup {
        DISALLOWED,
        ALLOWED
    }
}
