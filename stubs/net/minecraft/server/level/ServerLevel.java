// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;

    public ServerLevel(MinecraftServer server, long seed) {
        super(false);
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public long getSeed() {
        return seed;
    }

    public boolean addFreshEntityWithPassengers(Entity entity) {
        // Passengers are not added, unlike Minecraft, which adds each passenger too.
        return addFreshEntity(entity);
    }
}
