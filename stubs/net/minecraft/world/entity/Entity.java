// Stand-in for Minecraft's Entity: type, level, id, persistent data, position and motion.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();
    protected final RandomSource random = RandomSource.create();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Component getName() {
        // Gives the bare registry path as a literal, whereas Minecraft gives the custom name if
        // one is set, else the type's translated description.
        return Component.literal(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        // The rotation arguments are dropped; Minecraft's moveTo also sets yaw and pitch.
        setPos(x, y, z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }
}
