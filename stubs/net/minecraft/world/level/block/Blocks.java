// Stand-in for Minecraft's vanilla blocks that the mod names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block CHISELED_BOOKSHELF = new Block();
    public static final CropBlock WHEAT = new CropBlock();

    private Blocks() {}
}
