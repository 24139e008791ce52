// Stand-in for NeoForge's ItemStackedOnOtherEvent.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lacks the slot and click action that NeoForge's event also exposes.
 */
public class ItemStackedOnOtherEvent extends Event implements ICancellableEvent {
    private final ItemStack carried;
    private final ItemStack stackedOn;
    private final Player player;

    public ItemStackedOnOtherEvent(ItemStack carried, ItemStack stackedOn, Player player) {
        this.carried = carried;
        this.stackedOn = stackedOn;
        this.player = player;
    }

    public ItemStack getCarriedItem() {
        return carried;
    }

    public ItemStack getStackedOnItem() {
        return stackedOn;
    }

    public Player getPlayer() {
        return player;
    }
}
