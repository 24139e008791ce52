/*
 * Loads the settings for turning selected entities into apothic bosses from their own JSON file,
 * clamps each number into a usable range, restores blank item ids, and caches the result as an
 * immutable instance. Startup and reload both go through loadOrCreate. It reads the file,
 * sanitizes the Data, writes it back unless the read failed, and then copies the values into the
 * public final fields. get hands out the cached instance and loads one only when none exists yet.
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

public final class ApothicBossSpawnConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("apothic_boss_spawns.json");

    /**
     * Volatile, so an instance stored by loadOrCreate on one thread is seen whole by get on
     * another.
     */
    private static volatile ApothicBossSpawnConfig INSTANCE;

    public final boolean enabled;
    public final double otherworlderBossChance;
    public final double charybdisBossChance;
    public final double playerSearchRangeBlocks;

    public final boolean enableTieredBossGrades;
    public final double godGradeChanceDivisor;
    public final double genesisGradeChanceDivisor;

    public final double godGradeHealthMultiplier;
    public final double godGradeAttackMultiplier;
    public final double genesisGradeHealthMultiplier;
    public final double genesisGradeAttackMultiplier;

    public final String godGradeMainhandItem;
    public final String genesisGradeMainhandItem;

    /**
     * All fields here are primitives or strings, so the instance shares no mutable state with the
     * Data it came from.
     */
    private ApothicBossSpawnConfig(Data data) {
        this.enabled = data.enabled;
        this.otherworlderBossChance = data.otherworlderBossChance;
        this.charybdisBossChance = data.charybdisBossChance;
        this.playerSearchRangeBlocks = data.playerSearchRangeBlocks;
        this.enableTieredBossGrades = data.enableTieredBossGrades;
        this.godGradeChanceDivisor = data.godGradeChanceDivisor;
        this.genesisGradeChanceDivisor = data.genesisGradeChanceDivisor;
        this.godGradeHealthMultiplier = data.godGradeHealthMultiplier;
        this.godGradeAttackMultiplier = data.godGradeAttackMultiplier;
        this.genesisGradeHealthMultiplier = data.genesisGradeHealthMultiplier;
        this.genesisGradeAttackMultiplier = data.genesisGradeAttackMultiplier;
        this.godGradeMainhandItem = data.godGradeMainhandItem;
        this.genesisGradeMainhandItem = data.genesisGradeMainhandItem;
    }

    public static ApothicBossSpawnConfig loadOrCreate() {
        Data data = read();
        // Null means the file does not exist; the defaults are then written out as a new file.
        if (data == null) {
            data = new Data();
        }

        data.sanitize();
        // When the read failed, the file is left untouched, so the user's broken edits are not
        // replaced by defaults.
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new ApothicBossSpawnConfig(data);
        return INSTANCE;
    }

    public static ApothicBossSpawnConfig get() {
        ApothicBossSpawnConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // Keys absent from the file keep the Data initializer values; a parse failure is
            // caught below rather than thrown to the caller.
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            Data defaults = new Data();
            // Marks the fallback so loadOrCreate does not write it over the unreadable file.
            defaults.unreadable = true;
            return defaults;
        }
    }

    private static void write(Data data) {
        try {
            // The config subdirectory is created on the first write; an IOException here or while
            // writing is only logged.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ex) {
            ApothicNightmaresMod.LOGGER.error("Failed to write {}", CONFIG_PATH, ex);
        }
    }

    private static final class Data {
        /**
         * Transient, so Gson leaves it out of the JSON in both directions.
         */
        private transient boolean unreadable;
        /**
         * Written to the file for anyone reading it; neither this value nor note reaches the
         * public fields.
         */
        private int schemaVersion = 1;
        private String note = "Controls automatic apothic boss conversion for selected Tensura entities.";

        private boolean enabled = true;
        private double otherworlderBossChance = 0.35D;
        private double charybdisBossChance = 0.05D;
        private double playerSearchRangeBlocks = 96.0D;

        private boolean enableTieredBossGrades = true;
        private double godGradeChanceDivisor = 20.0D;
        private double genesisGradeChanceDivisor = 80.0D;

        private double godGradeHealthMultiplier = 1.20D;
        private double godGradeAttackMultiplier = 0.80D;
        private double genesisGradeHealthMultiplier = 2.20D;
        private double genesisGradeAttackMultiplier = 1.50D;

        private String godGradeMainhandItem = "tensura:pure_magisteel_odachi";
        private String genesisGradeMainhandItem = "tensura:hihiirokane_odachi";

        private void sanitize() {
            // Each chance is clamped into 0..1, so 0.5 stays 0.5 and 2.0 becomes 1.0.
            this.otherworlderBossChance = Math.max(0.0D, Math.min(1.0D, this.otherworlderBossChance));
            this.charybdisBossChance = Math.max(0.0D, Math.min(1.0D, this.charybdisBossChance));
            // Floor of 8 blocks with no ceiling: a value of 3 is raised to 8.
            this.playerSearchRangeBlocks = Math.max(8.0D, this.playerSearchRangeBlocks);

            // Divisors are kept at 1 or above, so a 0 or a negative value in the file becomes 1.0.
            this.godGradeChanceDivisor = Math.max(1.0D, this.godGradeChanceDivisor);
            this.genesisGradeChanceDivisor = Math.max(1.0D, this.genesisGradeChanceDivisor);
            // Multipliers only get a floor of 0, and values below 1 are kept, as the default god
            // grade attack multiplier of 0.80 shows.
            this.godGradeHealthMultiplier = Math.max(0.0D, this.godGradeHealthMultiplier);
            this.godGradeAttackMultiplier = Math.max(0.0D, this.godGradeAttackMultiplier);
            this.genesisGradeHealthMultiplier = Math.max(0.0D, this.genesisGradeHealthMultiplier);
            this.genesisGradeAttackMultiplier = Math.max(0.0D, this.genesisGradeAttackMultiplier);

            // A missing, empty or whitespace-only id such as "  " is replaced with the same
            // default as the field initializer; an id that is well formed but unknown is kept as
            // written.
            if (this.godGradeMainhandItem == null || this.godGradeMainhandItem.isBlank()) {
                this.godGradeMainhandItem = "tensura:pure_magisteel_odachi";
            }
            if (this.genesisGradeMainhandItem == null || this.genesisGradeMainhandItem.isBlank()) {
                this.genesisGradeMainhandItem = "tensura:hihiirokane_odachi";
            }
        }
    }
}
