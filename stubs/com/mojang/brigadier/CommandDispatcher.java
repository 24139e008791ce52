// Stand-in for brigadier's CommandDispatcher: parses a typed line down the registered nodes and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns the unbuilt builder; brigadier returns the built LiteralCommandNode, merged with any
     * node of the same name.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        // Because input is split on spaces, no argument can span words or quotes, unlike
        // brigadier's reader.
        for (String word : input.trim().split(" +")) {
            node = match(options, word, source, arguments);
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            options = node.children;
        }
        if (node == null || node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> options, String word, S source, Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> option : options) {
            if (option.type == null && option.name.equals(word) && option.requirement.test(source)) {
                return option;
            }
        }
        for (ArgumentBuilder<S, ?> option : options) {
            if (option.type != null && option.requirement.test(source)) {
                try {
                    arguments.put(option.name, option.type.parse(word));
                    return option;
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return null;
    }
}
