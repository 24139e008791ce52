// Stand-in for NeoForge's GrindstoneEvent.
package net.neoforged.neoforge.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * XP, the output and the new slot stacks have no getters here, though NeoForge's event exposes
 * them.
 */
public abstract class GrindstoneEvent extends Event implements ICancellableEvent {
    private final ItemStack top;
    private final ItemStack bottom;
    private int xp;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom, int xp) {
        this.top = top;
        this.bottom = bottom;
        this.xp = xp;
    }

    public ItemStack getTopItem() {
        return top;
    }

    public ItemStack getBottomItem() {
        return bottom;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }

    public static class OnPlaceItem extends GrindstoneEvent {
        private ItemStack output = ItemStack.EMPTY;

        public OnPlaceItem(ItemStack top, ItemStack bottom, int xp) {
            super(top, bottom, xp);
        }

        public void setOutput(ItemStack output) {
            this.output = output;
        }
    }

    public static class OnTakeItem extends GrindstoneEvent {
        private ItemStack newTop = ItemStack.EMPTY;
        private ItemStack newBottom = ItemStack.EMPTY;

        public OnTakeItem(ItemStack top, ItemStack bottom, int xp) {
            super(top, bottom, xp);
        }

        public void setNewTopItem(ItemStack stack) {
            this.newTop = stack;
        }

        public void setNewBottomItem(ItemStack stack) {
            this.newBottom = stack;
        }
    }
}
