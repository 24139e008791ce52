/*
 * Boots one server for the whole run in a static initializer. Before that, it writes four
 * malformed config files so the BOOT_ fields capture how the mod loaded them. Tests call reset
 * before each case: it wipes the config directory, reloads all eight configs and returns the
 * shared player to a known state. The item, type and enchantment helpers look an id up and
 * register a new entry when it is absent, so a second call with the same id returns the same
 * object. run sends a command line through the server's dispatcher and collects the replies.
 */
package dev.gartetec.apothicnightmares;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.gartetec.apothicnightmares.config.ApothicBossSkillConfig;
import dev.gartetec.apothicnightmares.config.ApothicBossSpawnConfig;
import dev.gartetec.apothicnightmares.config.CurseGuardConfig;
import dev.gartetec.apothicnightmares.config.ElementalCoreBonusConfig;
import dev.gartetec.apothicnightmares.config.EngravementPowerConfig;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;
import dev.gartetec.apothicnightmares.config.TomeBookshelfStatConfig;
import dev.gartetec.apothicnightmares.config.WorldTierTensuraConfig;
import dev.gartetec.nightmareutils.integration.ReflectiveManascoreSkillTransfer;
import dev.shadowsoffire.apotheosis.tiers.WorldTier;
import io.github.hvnbael.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.fml.loading.FMLPaths;

/** Boots the stand-in server once (which constructs the mod as FML does) and resets shared state between tests. */
public final class Harness {
    /**
     * The directory every helper here writes, reads and clears; deleteConfigs removes only its
     * direct entries.
     */
    public static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("apothicnightmares");
    /**
     * Shared by every test class; tests change the player's position, EP, tier and skills, so each
     * test class calls reset first.
     */
    public static final MinecraftServer SERVER;
    public static final ServerLevel LEVEL;
    public static final ServerPlayer PLAYER;
    // What the mod made at load of the bad files written before it.
    public static final SpawnGateConfig BOOT_SPAWN_GATE;
    public static final TomeBookshelfStatConfig BOOT_TOME;
    public static final EngravementPowerConfig BOOT_POWERS;
    public static final CurseGuardConfig BOOT_CURSE;

    static {
        // The bad files must be on disk before Main.boot, because that is when the mod loads them.
        // The BOOT_ values are read right after boot, before any reset replaces the loaded
        // configs.
        try {
            // Clearing first keeps files left by an earlier run from being read alongside the four
            // written below.
            deleteConfigs();
            Files.createDirectories(CONFIG);
            // Each file exercises one load rule: a negative threshold, a max below its min, an id
            // that does not parse as a resource id, and text that is not JSON. ModStartTest checks
            // what each became.
            Files.writeString(CONFIG.resolve("spawn_gates.json"), "{\"highEpThreshold\": -5}");
            Files.writeString(CONFIG.resolve("tome_bookshelf_stats.json"), "{\"eternaMin\": 4, \"eternaMax\": 1}");
            Files.writeString(CONFIG.resolve("engravement_powers.json"), "{\"kanaboImprisonmentId\": \"Not An Id\"}");
            Files.writeString(CONFIG.resolve("curse_guard.json"), "{ not json");
            SERVER = Main.boot();
            LEVEL = SERVER.overworld();
            // The first listed player; get(0) throws if boot left the list empty.
            PLAYER = SERVER.getPlayerList().getPlayers().get(0);
            BOOT_SPAWN_GATE = SpawnGateConfig.get();
            BOOT_TOME = TomeBookshelfStatConfig.get();
            BOOT_POWERS = EngravementPowerConfig.get();
            BOOT_CURSE = CurseGuardConfig.get();
        } catch (Exception e) {
            // A failure here fails class initialization, so every test that touches Harness fails
            // with it.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Harness() {}

    /** Default configs on disk and loaded; the player back at the origin with nothing held, no EP, tier or skills. */
    public static void reset() {
        // Deleting before loading means each loadOrCreate finds no file, so a file a test wrote
        // with config() does not carry into the next test.
        deleteConfigs();
        loadConfigs();
        PLAYER.setPos(0, 0, 0);
        PLAYER.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        PLAYER.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // Both current and max EP are zeroed because tests set either one on the player, and
        // neither may carry over.
        TensuraEPCapability.setEP(PLAYER, 0);
        EnergyHelper.setMaxEP(PLAYER, 0);
        WorldTier.setTier(PLAYER, WorldTier.HAVEN);
        // Clears the learned-skill list in place, so a skill learned in one WorldTierTest case
        // does not change the bands of the next.
        ReflectiveManascoreSkillTransfer.learnedSkillInstances(PLAYER).clear();
    }

    /** Loads the eight configs from disk, as mod load does. */
    public static void loadConfigs() {
        // A test that rewrites one file with config() must reload that config (or call this
        // method) before the change counts; SpawnTest.bossConfig does this for the boss spawn
        // file.
        SpawnGateConfig.loadOrCreate();
        ApothicBossSpawnConfig.loadOrCreate();
        ApothicBossSkillConfig.loadOrCreate();
        WorldTierTensuraConfig.loadOrCreate();
        CurseGuardConfig.loadOrCreate();
        EngravementPowerConfig.loadOrCreate();
        ElementalCoreBonusConfig.loadOrCreate();
        TomeBookshelfStatConfig.loadOrCreate();
    }

    /**
     * Replaces any existing file with the text exactly as given and reloads nothing. The
     * IOException is rethrown unchecked so tests can call this without declaring it.
     */
    public static void config(String file, String json) {
        try {
            Files.writeString(CONFIG.resolve(file), json);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deleteConfigs() {
        // A missing directory gives an empty stream, so the first boot on a fresh directory does
        // not fail. try-with-resources closes the stream, which Files.list needs in order to
        // release the directory.
        try (Stream<Path> files = Files.exists(CONFIG) ? Files.list(CONFIG) : Stream.empty()) {
            // toList reads the whole listing before any delete, so the directory is not changed
            // while it is being listed.
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the registered item, or registers a plain Item under the id. Later calls get that
     * same instance, which tests compare with assertSame.
     */
    public static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.getOptional(rl).orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, rl, new Item()));
    }

    @SuppressWarnings("unchecked")
    public static EntityType<Mob> type(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        return (EntityType<Mob>) BuiltInRegistries.ENTITY_TYPE.getOptional(rl)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ENTITY_TYPE, rl, new EntityType<Mob>(Mob::new)));
    }

    /** A mob of that type at the origin, added to the overworld. */
    public static Mob mob(String typeId) {
        // The mob is left where create puts it. Spawn checks that look for a nearby player find
        // the reset player unless a test moves one of them.
        Mob mob = type(typeId).create(LEVEL);
        LEVEL.addFreshEntity(mob);
        return mob;
    }

    public static Holder<Enchantment> enchantment(String id) {
        // Enchantments are looked up through the server's registry access rather than a built-in
        // registry; a missing id is registered there, then wrapped as the holder that
        // ItemStack.enchant takes.
        Registry<Enchantment> registry = SERVER.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        ResourceLocation rl = ResourceLocation.parse(id);
        return registry.wrapAsHolder(registry.getOptional(rl).orElseGet(() -> Registry.register(registry, rl, new Enchantment())));
    }

    /** A stack of that item carrying each named enchantment at level 1. */
    public static ItemStack stack(String itemId, String... enchantments) {
        ItemStack stack = new ItemStack(item(itemId));
        for (String id : enchantments) {
            stack.enchant(enchantment(id), 1);
        }
        return stack;
    }

    /** Types a command line as the given entity at that permission level; returns the replies. */
    public static List<String> run(Entity as, int permission, String line) throws CommandSyntaxException {
        List<String> out = new ArrayList<>();
        // The lambda given to the source appends the plain text of each reply, so out holds the
        // replies in the order they were sent. A command that fails to parse throws
        // CommandSyntaxException instead of adding to the list.
        CommandSourceStack source = new CommandSourceStack(c -> out.add(c.getString()), LEVEL, as, permission);
        SERVER.getCommands().getDispatcher().execute(line, source);
        return out;
    }

    /** Types a command line as the operator player. */
    public static List<String> run(String line) throws CommandSyntaxException {
        // 4 is the highest vanilla permission level, so operator-only commands pass their
        // permission checks.
        return run(PLAYER, 4, line);
    }
}
