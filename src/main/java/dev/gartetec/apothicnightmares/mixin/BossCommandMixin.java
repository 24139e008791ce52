/*
 * Intercepts the boss command's spawnBoss so that a boss id given without a rarity can be spawned
 * through a fallback entity path. When that fallback succeeds, the original method is skipped and
 * 0 becomes the command result.
 */
package dev.gartetec.apothicnightmares.mixin;

import com.mojang.brigadier.context.CommandContext;

import dev.gartetec.apothicnightmares.compat.apotheosis.ApothCompatGuards;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.shadowsoffire.apotheosis.commands.BossCommand")
public abstract class BossCommandMixin {

	@Inject(method = "spawnBoss", at = @At("HEAD"), cancellable = true)
	private static void apothicnightmares$spawnBoss(CommandContext<CommandSourceStack> c, Vec3 pos,
		@Nullable ResourceLocation bossId, @Nullable ResourceLocation rarityId,
		CallbackInfoReturnable<Integer> cir) {
		// Only the case with a boss id and no rarity is diverted. A given rarity, or a missing
		// boss id, leaves the original behaviour intact.
		if (bossId == null || rarityId != null) {
			return;
		}
		if (ApothCompatGuards.trySpawnBossEntityFallback(c.getSource(), pos, bossId)) {
			// Setting a return value at HEAD cancels the rest of spawnBoss.
			cir.setReturnValue(0);
		}
	}
}
