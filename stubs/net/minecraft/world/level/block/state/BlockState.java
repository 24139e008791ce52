// Stand-in for Minecraft's BlockState: a block and its age property.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public record BlockState(Block getBlock, int age) {
    public boolean is(Block block) {
        return getBlock == block;
    }
}
