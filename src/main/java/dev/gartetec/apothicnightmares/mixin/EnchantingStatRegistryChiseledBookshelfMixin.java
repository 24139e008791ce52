/*
 * Adds a per-slot bonus to the enchanting stat lookups for chiseled bookshelves. Each injection
 * lets the original getter compute its value first. Then, only for a chiseled bookshelf, it asks
 * TensuraTomeBookshelfStats for the bonus at that position and adds the matching component to the
 * returned float. Any other block state passes through unchanged.
 */
package dev.gartetec.apothicnightmares.mixin;

import dev.gartetec.apothicnightmares.compat.tensura.TensuraTomeBookshelfStats;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.shadowsoffire.apothic_enchanting.table.EnchantingStatRegistry")
public final class EnchantingStatRegistryChiseledBookshelfMixin {
	/**
	 * Never instantiated; every injected handler is static.
	 */
	private EnchantingStatRegistryChiseledBookshelfMixin() {
	}

	/**
	 * Injected at RETURN, so the base value already exists and the bonus is purely additive: a
	 * base of 2.0 plus a bonus eterna of 1.5 returns 3.5.
	 */
	@Inject(method = "getEterna", at = @At("RETURN"), cancellable = true)
	private static void apothicnightmares$addTomeEterna(BlockState state, LevelReader level, BlockPos pos,
		CallbackInfoReturnable<Float> cir) {
		if (!state.is(Blocks.CHISELED_BOOKSHELF)) return;
		TensuraTomeBookshelfStats.Stats bonus = TensuraTomeBookshelfStats.bonusForSlot(level, pos);
		cir.setReturnValue(cir.getReturnValueF() + bonus.eterna());
	}

	/**
	 * Reuses the eterna component rather than a separate maximum, so a bookshelf's max eterna
	 * rises by exactly as much as its eterna.
	 */
	@Inject(method = "getMaxEterna", at = @At("RETURN"), cancellable = true)
	private static void apothicnightmares$addTomeMaxEterna(BlockState state, LevelReader level, BlockPos pos,
		CallbackInfoReturnable<Float> cir) {
		if (!state.is(Blocks.CHISELED_BOOKSHELF)) return;
		TensuraTomeBookshelfStats.Stats bonus = TensuraTomeBookshelfStats.bonusForSlot(level, pos);
		cir.setReturnValue(cir.getReturnValueF() + bonus.eterna());
	}

	/**
	 * Same additive pattern as eterna, using the quanta component of the slot bonus.
	 */
	@Inject(method = "getQuanta", at = @At("RETURN"), cancellable = true)
	private static void apothicnightmares$addTomeQuanta(BlockState state, LevelReader level, BlockPos pos,
		CallbackInfoReturnable<Float> cir) {
		if (!state.is(Blocks.CHISELED_BOOKSHELF)) return;
		TensuraTomeBookshelfStats.Stats bonus = TensuraTomeBookshelfStats.bonusForSlot(level, pos);
		cir.setReturnValue(cir.getReturnValueF() + bonus.quanta());
	}

	/**
	 * Same additive pattern, using the arcana component of the slot bonus.
	 */
	@Inject(method = "getArcana", at = @At("RETURN"), cancellable = true)
	private static void apothicnightmares$addTomeArcana(BlockState state, LevelReader level, BlockPos pos,
		CallbackInfoReturnable<Float> cir) {
		if (!state.is(Blocks.CHISELED_BOOKSHELF)) return;
		TensuraTomeBookshelfStats.Stats bonus = TensuraTomeBookshelfStats.bonusForSlot(level, pos);
		cir.setReturnValue(cir.getReturnValueF() + bonus.arcana());
	}
}
