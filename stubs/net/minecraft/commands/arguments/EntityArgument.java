// Stand-in for Minecraft's EntityArgument: @s, or an entity's name or UUID in the source's level.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument entity() {
        return new EntityArgument();
    }

    @Override
    public String parse(String word) {
        return word;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        if (selector.equals("@s") && source.getEntity() != null) {
            return source.getEntity();
        }
        // Any entity matching by name or UUID is returned; Minecraft matches bare names only to
        // players and parses selectors.
        for (Entity entity : source.getLevel().getAllEntities()) {
            if (entity.getName().getString().equals(selector) || entity.getUUID().toString().equals(selector)) {
                return entity;
            }
        }
        throw new CommandSyntaxException("No entity was found");
    }
}
