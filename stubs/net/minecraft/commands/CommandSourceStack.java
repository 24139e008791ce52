// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, Entity entity, int permissionLevel) {
        this.output = output;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * broadcastToAdmins is ignored; in Minecraft, true also relays the message to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }
}
