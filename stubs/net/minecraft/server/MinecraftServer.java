// Stand-in for Minecraft's server: its registries, overworld, players and commands.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;

    public MinecraftServer(long seed) {
        // Only an overworld exists here; Minecraft's server also creates the nether and end
        // levels.
        this.overworld = new ServerLevel(this, seed);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }
}
