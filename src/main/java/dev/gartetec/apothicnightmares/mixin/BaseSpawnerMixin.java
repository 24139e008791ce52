/*
 * Hooks vanilla spawners so a compat guard runs first. Every server tick passes through a pig
 * fallback check. Entity-type changes made through setEntityId can be vetoed when the guard
 * reports that it handled them.
 */
package dev.gartetec.apothicnightmares.mixin;

import dev.gartetec.apothicnightmares.compat.apotheosis.ApothCompatGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BaseSpawner.class)
public abstract class BaseSpawnerMixin {

	/**
	 * Runs at the head of serverTick, before any of the vanilla tick body, so the guard sees the
	 * spawner state first.
	 */
	@Inject(method = "serverTick", at = @At("HEAD"))
	private void apothicnightmares$serverTick(ServerLevel level, BlockPos pos, CallbackInfo ci) {
		ApothCompatGuards.enforceSpawnerPigFallback((BaseSpawner) (Object) this, level, pos);
	}

	@Inject(method = "setEntityId", at = @At("HEAD"), cancellable = true)
	private void apothicnightmares$setEntityId(EntityType<?> type, @Nullable Level level, RandomSource random,
		BlockPos pos, CallbackInfo ci) {
		// With no level the guard is skipped, and vanilla setEntityId proceeds unchanged.
		if (level == null) {
			return;
		}
		// A true result cancels the vanilla body, so vanilla code never applies the requested
		// type.
		if (ApothCompatGuards.enforceSpawnerEggSet((BaseSpawner) (Object) this, type, level, random, pos)) {
			ci.cancel();
		}
	}
}
