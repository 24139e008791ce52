/*
 * Loads four on/off flags and a set of manually protected ids for curse guarding from a JSON file
 * in the mod's config folder, and caches them as an immutable instance. loadOrCreate reads the
 * file, replaces a null id set, rewrites the file unless reading failed, and builds the instance.
 * get returns the cached instance and loads it only on the first call.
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
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public final class CurseGuardConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("curse_guard.json");

    /**
     * Volatile, and replaced by every call to loadOrCreate.
     */
    private static volatile CurseGuardConfig INSTANCE;

    public final boolean blockGrindstoneRemoval;
    public final boolean blockGrindstoneTake;
    public final boolean blockAnvilTransfer;
    public final boolean blockApotheosisStackedTransfer;
    public final Set<String> manualProtectedIds;

    private CurseGuardConfig(Data data) {
        this.blockGrindstoneRemoval = data.blockGrindstoneRemoval;
        this.blockGrindstoneTake = data.blockGrindstoneTake;
        this.blockAnvilTransfer = data.blockAnvilTransfer;
        this.blockApotheosisStackedTransfer = data.blockApotheosisStackedTransfer;
        // Set.copyOf gives an unmodifiable copy, so the public set cannot be changed through this
        // instance.
        this.manualProtectedIds = Set.copyOf(data.manualProtectedIds);
    }

    public static CurseGuardConfig loadOrCreate() {
        Data data = read();
        if (data == null) {
            data = new Data();
        }

        data.sanitize();
        // A file that failed to parse is kept as it is rather than replaced with defaults.
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new CurseGuardConfig(data);
        return INSTANCE;
    }

    public static CurseGuardConfig get() {
        CurseGuardConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            Data defaults = new Data();
            // Tells loadOrCreate not to write these defaults over the file.
            defaults.unreadable = true;
            return defaults;
        }
    }

    private static void write(Data data) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // Replaces the whole file with the serialized Data, including schemaVersion and note,
            // which are not exposed as fields.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ex) {
            ApothicNightmaresMod.LOGGER.error("Failed to write {}", CONFIG_PATH, ex);
        }
    }

    private static final class Data {
        /**
         * Transient, so it never appears in the JSON.
         */
        private transient boolean unreadable;
        private int schemaVersion = 1;
        private String note = "Blocks enchant-removal methods from stripping curse engravements.";
        /**
         * The four flags need no repair in sanitize, since any boolean is valid.
         */
        private boolean blockGrindstoneRemoval = true;
        private boolean blockGrindstoneTake = true;
        private boolean blockAnvilTransfer = true;
        private boolean blockApotheosisStackedTransfer = true;
        private Set<String> manualProtectedIds = new LinkedHashSet<>();

        /**
         * Unlike ApothicBossSkillConfig, this config allows an empty set and keeps it empty; only
         * a null from the file is replaced.
         */
        private void sanitize() {
            if (this.manualProtectedIds == null) {
                this.manualProtectedIds = new LinkedHashSet<>();
            }
        }
    }
}
