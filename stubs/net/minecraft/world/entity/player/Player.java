// Stand-in for Minecraft's Player: name, inventory and open container menu.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    /**
     * There are only main slots here, while Minecraft's inventory also holds armor and offhand.
     */
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }
}
