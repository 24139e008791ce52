// Stand-in for Minecraft's Level: its entities, blocks, block entities and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelReader {
    public final RandomSource random = RandomSource.create();
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public abstract RegistryAccess registryAccess();

    public MinecraftServer getServer() {
        return null;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public List<Player> players() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    // As in the game, an entity joins only when no EntityJoinLevelEvent listener cancels it.
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        return entities.add(entity);
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            double d = player.distanceToSqr(x, y, z);
            // creativePlayers is ignored, so no player is skipped; Minecraft leaves out spectators
            // and, depending on this flag, creative players.
            if ((distance < 0.0D || d < distance * distance) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, so no neighbour updates or client sync happen; Minecraft drives both
        // from these flags.
        blocks.put(pos, state);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        // dropBlock and the entity are ignored, so nothing drops; Minecraft drops loot when asked.
        blockEntities.remove(pos);
        return blocks.remove(pos) != null;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }
}
