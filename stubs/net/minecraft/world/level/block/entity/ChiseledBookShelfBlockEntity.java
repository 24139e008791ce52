// Stand-in for Minecraft's chiseled bookshelf block entity: six book slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class ChiseledBookShelfBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[6];

    public ChiseledBookShelfBlockEntity(BlockPos pos) {
        super(pos);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /**
     * This stub takes any stack, while Minecraft's accepts only bookshelf books and updates the
     * block state.
     */
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
