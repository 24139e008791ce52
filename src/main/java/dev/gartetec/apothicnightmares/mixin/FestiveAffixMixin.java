/*
 * Suppresses the festive affix's pinata behaviour for entities the compat guard rejects. Both the
 * death-time marking step and the drops-time loot step are checked at their head. When blocked,
 * the entity is tagged with "apoth.no_pinata" in its persistent data and the original method is
 * cancelled.
 */
package dev.gartetec.apothicnightmares.mixin;

import dev.gartetec.apothicnightmares.compat.apotheosis.ApothCompatGuards;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.shadowsoffire.apotheosis.affix.effect.FestiveAffix")
public abstract class FestiveAffixMixin {

	@Inject(method = "markEquipment", at = @At("HEAD"), cancellable = true)
	private static void apothicnightmares$markEquipment(
		LivingDeathEvent e,
		CallbackInfo ci) {
		// Entities that are not LivingEntity fall through to the original marking logic.
		if (!(e.getEntity() instanceof LivingEntity entity)) {
			return;
		}
		if (ApothCompatGuards.shouldBlockPinata(entity)) {
			e.getEntity().getPersistentData().putBoolean("apoth.no_pinata", true);
			ci.cancel();
		}
	}

	@Inject(method = "modifyEntityLoot", at = @At("HEAD"), cancellable = true)
	private void apothicnightmares$modifyEntityLoot(@Coerce Object inst,
		LivingDropsEvent e,
		CallbackInfo ci) {
		if (!(e.getEntity() instanceof LivingEntity entity)) {
			return;
		}
		if (ApothCompatGuards.shouldBlockPinata(entity)) {
			e.getEntity().getPersistentData().putBoolean("apoth.no_pinata", true);
			ci.cancel();
		}
	}
}
