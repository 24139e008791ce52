/*
 * Stops protected curse enchantments from being removed or moved by grindstones, anvils, and
 * stacking items inside Apotheosis salvage, reforge or socket menus. Each handler checks its own
 * config toggle, then asks hasProtectedCurse about both input stacks and cancels the event if
 * either one matches. An enchantment is protected if its full id is in the manual list. It is also
 * protected if its path contains a curse-like word or TensuraEngravementRules flags it, and
 * EngravementExclusionConfig says it looks like an engravement.
 */
package dev.gartetec.apothicnightmares.event;

import dev.gartetec.apothicnightmares.compat.tensura.EnchantIdExtractor;
import dev.gartetec.apothicnightmares.compat.tensura.TensuraEngravementRules;
import dev.gartetec.apothicnightmares.config.CurseGuardConfig;
import dev.gartetec.apothicnightmares.config.EngravementExclusionConfig;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.GrindstoneEvent;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;

public final class CurseEngravementGuardEvents {
    private CurseEngravementGuardEvents() {
    }

    /**
     * Besides cancelling, clears the output and experience so nothing can be produced.
     */
    public static void onGrindstonePlace(GrindstoneEvent.OnPlaceItem event) {
        CurseGuardConfig cfg = CurseGuardConfig.get();
        if (!cfg.blockGrindstoneRemoval) {
            return;
        }
        ItemStack top = event.getTopItem();
        ItemStack bottom = event.getBottomItem();
        if (hasProtectedCurse(top, cfg.manualProtectedIds) || hasProtectedCurse(bottom, cfg.manualProtectedIds)) {
            event.setCanceled(true);
            event.setOutput(ItemStack.EMPTY);
            event.setXp(0);
        }
    }

    /**
     * Hands back copies of the current inputs as the new slot contents, so neither input is used
     * up when the take is cancelled.
     */
    public static void onGrindstoneTake(GrindstoneEvent.OnTakeItem event) {
        CurseGuardConfig cfg = CurseGuardConfig.get();
        if (!cfg.blockGrindstoneTake) {
            return;
        }
        if (hasProtectedCurse(event.getTopItem(), cfg.manualProtectedIds)
                || hasProtectedCurse(event.getBottomItem(), cfg.manualProtectedIds)) {
            event.setCanceled(true);
            event.setXp(0);
            event.setNewTopItem(event.getTopItem().copy());
            event.setNewBottomItem(event.getBottomItem().copy());
        }
    }

    /**
     * Cost and material cost are zeroed together with the empty output.
     */
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        CurseGuardConfig cfg = CurseGuardConfig.get();
        if (!cfg.blockAnvilTransfer) {
            return;
        }
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (hasProtectedCurse(left, cfg.manualProtectedIds) || hasProtectedCurse(right, cfg.manualProtectedIds)) {
            event.setCanceled(true);
            event.setOutput(ItemStack.EMPTY);
            event.setCost(0L);
            event.setMaterialCost(0);
        }
    }

    /**
     * Best-effort guard against moving protected curses by stacking items inside
     * Apotheosis salvaging, reforging or socketing menus.
     */
    public static void onItemStackedOnOther(ItemStackedOnOtherEvent event) {
        CurseGuardConfig cfg = CurseGuardConfig.get();
        if (!cfg.blockApotheosisStackedTransfer) {
            return;
        }
        if (event.getPlayer() == null || event.getPlayer().containerMenu == null) {
            return;
        }
        String menuName = event.getPlayer().containerMenu.getClass().getName();
        if (!isLikelyApotheosisTransferMenu(menuName)) {
            return;
        }

        ItemStack carried = event.getCarriedItem();
        ItemStack stackedOn = event.getStackedOnItem();
        if (hasProtectedCurse(carried, cfg.manualProtectedIds) || hasProtectedCurse(stackedOn, cfg.manualProtectedIds)) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowercases the name, and a null name becomes "" and returns false. Since "apotheosis"
     * contains "apoth", the first test reduces to "apoth". A class name that also contains
     * "salvag", "reforg" or "socket" then matches.
     */
    private static boolean isLikelyApotheosisTransferMenu(String menuClassName) {
        final String name = menuClassName == null ? "" : menuClassName.toLowerCase();
        if (!name.contains("apotheosis") && !name.contains("apoth")) {
            return false;
        }
        return name.contains("salvag") || name.contains("reforg") || name.contains("socket");
    }

    /**
     * The manual list compares the full "namespace:path" string and bypasses the engravement
     * check. The keyword and Tensura-rule tests only count when looksLikeEngravement also agrees.
     * An empty or null stack is never protected.
     */
    private static boolean hasProtectedCurse(ItemStack stack, Set<String> manualProtectedIds) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        for (ResourceLocation id : EnchantIdExtractor.allEnchantmentIds(stack)) {
            String path = id.getPath().toLowerCase();
            boolean manual = manualProtectedIds.contains(id.toString());
            boolean curseEngravement = (path.contains("curse")
                    || path.contains("enervation")
                    || path.contains("lethargy")
                    || path.contains("sealing")
                    || path.contains("stagnation")
                    || path.contains("ruination")
                    || TensuraEngravementRules.isProtectedCurse(id))
                    && EngravementExclusionConfig.looksLikeEngravement(id);
            if (manual || curseEngravement) {
                return true;
            }
        }
        return false;
    }
}
