/*
 * Mod entry point: the loader builds this class with the mod event bus, and the constructor passes
 * that bus to ModLifecycle.init, which does all of the setup.
 */
package dev.gartetec.apothicnightmares;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(ApothicNightmaresMod.MOD_ID)
public final class ApothicNightmaresMod {
    public static final String MOD_ID = "apothicnightmares";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ApothicNightmaresMod(IEventBus modEventBus) {
        ModLifecycle.init(modEventBus);
    }
}
