// Stand-in for Minecraft's ResourceLocationArgument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument id() {
        return new ResourceLocationArgument();
    }

    @Override
    public ResourceLocation parse(String word) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.tryParse(word);
        if (id == null) {
            throw new CommandSyntaxException("Invalid resource location: " + word);
        }
        return id;
    }

    public static ResourceLocation getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }
}
