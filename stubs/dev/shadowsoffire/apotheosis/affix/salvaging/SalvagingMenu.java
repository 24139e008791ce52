// Stand-in for Apotheosis' salvaging table menu.
package dev.shadowsoffire.apotheosis.affix.salvaging;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class SalvagingMenu extends AbstractContainerMenu {
}
