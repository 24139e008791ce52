/*
 * Holds the EP gate settings for spawner-driven spawns and loot pinatas, read from a JSON file and
 * cached in a single static instance. loadOrCreate reads the file or uses defaults, clamps the
 * thresholds, and writes the result back unless the read failed. It then publishes a new immutable
 * instance. get loads the config on the first call and otherwise returns the cached one.
 */
package dev.gartetec.apothicnightmares.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.gartetec.apothicnightmares.ApothicNightmaresMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Controls EP-based restrictions on spawner-related summon sources.
 */
public final class SpawnGateConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("spawn_gates.json");

    /**
     * volatile lets threads calling get see an instance replaced by a later loadOrCreate.
     */
    private static volatile SpawnGateConfig INSTANCE;

    public final boolean blockHighEpSpawnerSpawns;
    /**
     * Both thresholds are at least 0 after sanitize; the defaults are 10000 for spawner spawns and
     * 5000 for loot pinatas.
     */
    public final double highEpThreshold;
    public final double highEpLootPinataThreshold;
    public final boolean applyToAnySpawnerType;
    public final boolean blockHighEpLootPinata;

    private SpawnGateConfig(Data data) {
        this.blockHighEpSpawnerSpawns = data.blockHighEpSpawnerSpawns;
        this.highEpThreshold = data.highEpThreshold;
        this.highEpLootPinataThreshold = data.highEpLootPinataThreshold;
        this.applyToAnySpawnerType = data.applyToAnySpawnerType;
        this.blockHighEpLootPinata = data.blockHighEpLootPinata;
    }

    public static SpawnGateConfig loadOrCreate() {
        Data data = read();
        if (data == null) {
            data = new Data();
        }
        data.sanitize();
        // A file that failed to parse is not overwritten with defaults, so the text on disk stays
        // for the user to repair, while the defaults are used in memory.
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new SpawnGateConfig(data);
        return INSTANCE;
    }

    public static SpawnGateConfig get() {
        SpawnGateConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // An empty file makes fromJson return null, which loadOrCreate replaces with a fresh
            // Data.
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            Data defaults = new Data();
            defaults.unreadable = true;
            return defaults;
        }
    }

    private static void write(Data data) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ex) {
            ApothicNightmaresMod.LOGGER.error("Failed to write {}", CONFIG_PATH, ex);
        }
    }

    private static final class Data {
        private transient boolean unreadable;
        private int schemaVersion = 1;
        private String note = "Spawner-related EP gate controls for Apothic Nightmares.";

        private boolean blockHighEpSpawnerSpawns = true;
        private double highEpThreshold = 10_000.0d;
        private double highEpLootPinataThreshold = 5_000.0d;
        private boolean applyToAnySpawnerType = true;
        private boolean blockHighEpLootPinata = true;

        private void sanitize() {
            // Only the two thresholds are clamped. Negatives become 0 (for example, -250 becomes
            // 0.0), and there is no upper limit; the boolean flags pass through as read.
            highEpThreshold = Math.max(0.0d, highEpThreshold);
            highEpLootPinataThreshold = Math.max(0.0d, highEpLootPinataThreshold);
        }
    }
}
