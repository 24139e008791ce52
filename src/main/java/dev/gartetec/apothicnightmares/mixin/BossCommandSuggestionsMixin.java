/*
 * Replaces the boss command's static suggestion provider once the class is initialised. The new
 * provider first offers two fixed entity ids and then delegates to the previous provider, so both
 * sets appear together in tab completion.
 */
package dev.gartetec.apothicnightmares.mixin;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.shadowsoffire.apotheosis.commands.BossCommand")
public abstract class BossCommandSuggestionsMixin {

	@Shadow
	@Mutable
	@Final
	public static SuggestionProvider<CommandSourceStack> SUGGEST_BOSS;

	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void apothicnightmares$clinit(CallbackInfo ci) {
		// Captured before reassignment so the new lambda delegates to the old provider instead of
		// calling itself.
		final SuggestionProvider<CommandSourceStack> original = SUGGEST_BOSS;
		SUGGEST_BOSS = (ctx, builder) -> {
			builder.suggest("tensura:otherworlder");
			builder.suggest("tensura:charybdis");
			return original.getSuggestions(ctx, builder);
		};
	}
}
