/*
 * Wraps each codec returned by LootRarity.mapCodec so that decoded maps pass through
 * RarityValueFallbackBridge.withMythicUpperFallback, while encoding stays an identity mapping.
 */
package dev.gartetec.apothicnightmares.mixin;

import com.mojang.serialization.Codec;

import dev.gartetec.apothicnightmares.compat.apotheosis.RarityValueFallbackBridge;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.shadowsoffire.apotheosis.loot.LootRarity", remap = false)
public abstract class LootRarityMapCodecMixin {

	@Inject(method = "mapCodec", at = @At("RETURN"), cancellable = true)
	private static void apothicnightmares$injectMythicUpperFallback(final Codec codec, CallbackInfoReturnable<Codec> cir) {
		Codec original = cir.getReturnValue();
		// Only the decode direction changes. Non-map decoded values are returned as they are, and
		// encoded values go straight through.
		Codec wrapped = original.xmap(decoded -> {
			if (decoded instanceof Map<?, ?> map) {
				return RarityValueFallbackBridge.withMythicUpperFallback(map);
			}
			return decoded;
		}, encoded -> encoded);
		// Replacing the return value means every caller of mapCodec receives the wrapped codec.
		cir.setReturnValue(wrapped);
	}
}
