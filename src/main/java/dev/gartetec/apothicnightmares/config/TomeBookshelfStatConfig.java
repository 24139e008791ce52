/*
 * Supplies the ranges for randomized eterna, quanta and arcana bookshelf bonuses, read from a JSON
 * file and cached as one immutable instance. loadOrCreate reads the file or uses defaults, then
 * orders each range in sanitize. It writes the result back unless the read failed, and only then
 * publishes the instance. get loads on the first call and otherwise returns the cached object;
 * calling loadOrCreate again replaces it.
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
 * Server-side config for randomized bookshelf stat bonuses of bound tomes.
 *
 * <p>Holds the minimum and maximum of the eterna, quanta and arcana ranges;
 * each maximum is kept at or above its minimum.</p>
 */
public final class TomeBookshelfStatConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("tome_bookshelf_stats.json");

    private static volatile TomeBookshelfStatConfig INSTANCE;

    /**
     * After sanitize each pair is ordered: the minimum is at least 0 and the maximum is at least
     * the minimum.
     */
    public final boolean enabled;
    public final double eternaMin;
    public final double eternaMax;
    public final double quantaMin;
    public final double quantaMax;
    public final double arcanaMin;
    public final double arcanaMax;

    private TomeBookshelfStatConfig(Data data) {
        this.enabled = data.enabled;
        this.eternaMin = data.eternaMin;
        this.eternaMax = data.eternaMax;
        this.quantaMin = data.quantaMin;
        this.quantaMax = data.quantaMax;
        this.arcanaMin = data.arcanaMin;
        this.arcanaMax = data.arcanaMax;
    }

    public static TomeBookshelfStatConfig loadOrCreate() {
        Data data = read();
        if (data == null) {
            data = new Data();
        }
        // Runs before the write, so a corrected range is also stored in the file and not only in
        // memory.
        data.sanitize();
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new TomeBookshelfStatConfig(data);
        return INSTANCE;
    }

    public static TomeBookshelfStatConfig get() {
        TomeBookshelfStatConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }
        // Keys the file omits keep their initializer values, so a file that sets only eternaMax
        // still gets the other five defaults.
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            Data defaults = new Data();
            // The unreadable flag stops loadOrCreate from overwriting the broken file with these
            // defaults.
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
        /**
         * transient keeps this flag out of the JSON in both directions.
         */
        private transient boolean unreadable;
        private int schemaVersion = 1;
        private String note = "Server-wide per-spell randomized bookshelf bonuses for bound magic tomes and battlewill manuals.";
        private boolean enabled = true;
        private double eternaMin = 2.0D;
        private double eternaMax = 5.0D;
        private double quantaMin = 4.0D;
        private double quantaMax = 10.0D;
        private double arcanaMin = 1.0D;
        private double arcanaMax = 3.5D;

        private void sanitize() {
            // Each minimum is clamped to 0 first, and only then is its maximum raised to that
            // clamped minimum, so the order of each pair of lines matters. For example, eternaMin
            // 6 and eternaMax 5 become 6 and 6, and eternaMin -1 with eternaMax -3 become 0 and 0.
            this.eternaMin = Math.max(0.0D, this.eternaMin);
            this.eternaMax = Math.max(this.eternaMin, this.eternaMax);
            this.quantaMin = Math.max(0.0D, this.quantaMin);
            this.quantaMax = Math.max(this.quantaMin, this.quantaMax);
            this.arcanaMin = Math.max(0.0D, this.arcanaMin);
            this.arcanaMax = Math.max(this.arcanaMin, this.arcanaMax);
        }
    }
}
