// Stand-in for Minecraft's CropBlock: ages 0 to 7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CropBlock extends Block {
    public int getMaxAge() {
        return 7;
    }

    public BlockState getStateForAge(int age) {
        return new BlockState(this, age);
    }

    public boolean isMaxAge(BlockState state) {
        return state.age() >= getMaxAge();
    }
}
