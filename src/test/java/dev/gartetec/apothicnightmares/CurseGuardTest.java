/*
 * Posts NeoForge grindstone, anvil and item-stacking events and checks which ones the curse guard
 * cancels. A stack counts as protected when it carries a curse engravement or an id listed in
 * curse_guard.json. Each guard has its own switch there, and a test that needs other settings
 * rewrites and reloads the config itself.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gartetec.apothicnightmares.config.CurseGuardConfig;
import dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingMenu;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.GrindstoneEvent;
import net.neoforged.neoforge.event.ItemStackedOnOtherEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CurseGuardTest {
    private final ItemStack plain = Harness.stack("minecraft:iron_sword");

    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * The stacking guard looks at the player's open menu, so the menu is set before the event is
     * posted; returns whether the event was cancelled.
     */
    private static boolean stackedIn(AbstractContainerMenu menu, ItemStack carried, ItemStack on) {
        Harness.PLAYER.containerMenu = menu;
        return NeoForge.EVENT_BUS.post(new ItemStackedOnOtherEvent(carried, on, Harness.PLAYER)).isCanceled();
    }

    @Test
    void curseEngravementBlocksGrindstoneAnvilAndSalvaging() {
        ItemStack cursed = Harness.stack("minecraft:iron_sword", "tensura:enervation");
        assertTrue(NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(plain, cursed, 5)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnTakeItem(cursed, plain, 5)).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(plain, cursed)).isCanceled());
        assertTrue(stackedIn(new SalvagingMenu(), cursed, plain));
        // The same move in an ordinary menu passes.
        assertFalse(stackedIn(new AbstractContainerMenu() {}, cursed, plain), "not an Apotheosis menu");
    }

    @Test
    void manualIdsAreProtectedAndEachGuardHasItsSwitch() {
        // Grindstone placement is switched off, and sharpness, which is not a curse, is made
        // protected.
        Harness.config("curse_guard.json", "{\"blockGrindstoneRemoval\": false, \"manualProtectedIds\": [\"minecraft:sharpness\"]}");
        CurseGuardConfig.loadOrCreate();
        ItemStack sharp = Harness.stack("minecraft:iron_sword", "minecraft:sharpness");
        assertTrue(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(sharp, plain)).isCanceled(), "manual id, no curse name");
        // Taking from the grindstone is still blocked, since only the placement guard follows that
        // switch.
        assertTrue(NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnTakeItem(plain, sharp, 5)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(sharp, plain, 5)).isCanceled(), "switched off");
        ItemStack vanillaCurse = Harness.stack("minecraft:iron_sword", "minecraft:binding_curse");
        // An unlisted vanilla curse is left alone.
        assertFalse(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(vanillaCurse, plain)).isCanceled(), "not an engravement");
        assertFalse(NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(plain, plain.copy())).isCanceled(), "plain items");
        assertFalse(stackedIn(new SalvagingMenu(), plain, ItemStack.EMPTY), "plain items");
    }
}
