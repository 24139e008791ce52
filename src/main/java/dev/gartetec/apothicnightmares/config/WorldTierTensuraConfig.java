/*
 * Loads a JSON settings file from the NeoForge config directory and turns it into an immutable
 * snapshot of world-tier scaling settings for mobs from the listed namespaces. loadOrCreate reads
 * the file into the mutable Data holder with Gson, or uses Data's built-in defaults when the file
 * is absent or empty. It clamps every value through sanitize, writes the result back unless the
 * file failed to parse, and publishes a new snapshot in the volatile INSTANCE. get returns that
 * snapshot, or runs the first load if none exists yet. A reload replaces the snapshot instead of
 * changing the old one.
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

/**
 * Read-only view built from a sanitized Data, so callers only ever see clamped values, such as a
 * multiplier within 0 to 1 or a non-empty namespace set.
 */
public final class WorldTierTensuraConfig {
    /**
     * Pretty printing keeps the rewritten file readable and easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, giving <config
     * dir>/apothicnightmares/world_tier_tensura.json.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("world_tier_tensura.json");

    /**
     * Volatile, so a snapshot assigned by loadOrCreate on one thread is fully visible to get on
     * another.
     */
    private static volatile WorldTierTensuraConfig INSTANCE;

    public final boolean enabled;
    /**
     * Clamped to the range 0 to 1 by sanitize; the default is 0.4.
     */
    public final double effectivenessMultiplier;

    /**
     * Per-tier fractions for health, attack and speed, each clamped so it is never negative.
     */
    public final double healthPerTier;
    public final double attackPerTier;
    public final double speedPerTier;

    // Explicit extra bonus tiers.
    public final int magiculeRichTierOrdinal;
    public final double magiculeRichHealthBonus;
    public final double magiculeRichAttackBonus;
    public final double magiculeRichSpeedBonus;

    /**
     * Never lower than magiculeRichTierOrdinal after sanitize, so this tier never comes before the
     * magicule-rich tier.
     */
    public final int primordialReawakeningTierOrdinal;
    public final double primordialReawakeningHealthBonus;
    public final double primordialReawakeningAttackBonus;
    public final double primordialReawakeningSpeedBonus;

    public final boolean awakeningBandsEnabled;
    /**
     * genesisEpThreshold is never below this value after sanitize.
     */
    public final double awakeningEpThreshold;
    public final double genesisEpThreshold;
    public final int genesisRequiredUltimateSkills;
    public final double awakenedGodBandHealthBonus;
    public final double awakenedGodBandAttackBonus;
    public final double awakenedGodBandSpeedBonus;
    public final double awakenedGenesisBandHealthBonus;
    public final double awakenedGenesisBandAttackBonus;
    public final double awakenedGenesisBandSpeedBonus;

    /**
     * At least 4 blocks after sanitize.
     */
    public final double searchRangeBlocks;
    public final boolean requirePositiveEp;
    public final boolean strictNamespaceFilter;
    /**
     * Built with Set.copyOf, which is unmodifiable and does not promise to keep the order of the
     * JSON list; sanitize guarantees it is not empty.
     */
    public final Set<String> namespaces;

    /**
     * Copies each setting from Data; unreadable, schemaVersion and note are not carried into the
     * snapshot.
     */
    private WorldTierTensuraConfig(Data data) {
        this.enabled = data.enabled;
        this.effectivenessMultiplier = data.effectivenessMultiplier;

        this.healthPerTier = data.healthPerTier;
        this.attackPerTier = data.attackPerTier;
        this.speedPerTier = data.speedPerTier;

        this.magiculeRichTierOrdinal = data.magiculeRichTierOrdinal;
        this.magiculeRichHealthBonus = data.magiculeRichHealthBonus;
        this.magiculeRichAttackBonus = data.magiculeRichAttackBonus;
        this.magiculeRichSpeedBonus = data.magiculeRichSpeedBonus;

        this.primordialReawakeningTierOrdinal = data.primordialReawakeningTierOrdinal;
        this.primordialReawakeningHealthBonus = data.primordialReawakeningHealthBonus;
        this.primordialReawakeningAttackBonus = data.primordialReawakeningAttackBonus;
        this.primordialReawakeningSpeedBonus = data.primordialReawakeningSpeedBonus;

        this.awakeningBandsEnabled = data.awakeningBandsEnabled;
        this.awakeningEpThreshold = data.awakeningEpThreshold;
        this.genesisEpThreshold = data.genesisEpThreshold;
        this.genesisRequiredUltimateSkills = data.genesisRequiredUltimateSkills;
        this.awakenedGodBandHealthBonus = data.awakenedGodBandHealthBonus;
        this.awakenedGodBandAttackBonus = data.awakenedGodBandAttackBonus;
        this.awakenedGodBandSpeedBonus = data.awakenedGodBandSpeedBonus;
        this.awakenedGenesisBandHealthBonus = data.awakenedGenesisBandHealthBonus;
        this.awakenedGenesisBandAttackBonus = data.awakenedGenesisBandAttackBonus;
        this.awakenedGenesisBandSpeedBonus = data.awakenedGenesisBandSpeedBonus;

        this.searchRangeBlocks = data.searchRangeBlocks;
        this.requirePositiveEp = data.requirePositiveEp;
        this.strictNamespaceFilter = data.strictNamespaceFilter;
        this.namespaces = Set.copyOf(data.namespaces);
    }

    /**
     * Sanitizes before both writing and publishing, so the saved file shows clamped values, for
     * example an effectivenessMultiplier of 1.5 is written back as 1.0. Rewriting also adds any
     * keys that were missing from the file, using their defaults.
     */
    public static WorldTierTensuraConfig loadOrCreate() {
        Data data = read();
        if (data == null) {
            data = new Data();
        }
        data.sanitize();
        // A file that failed to parse is not overwritten, so the user's broken edits stay on disk
        // to be corrected, while this run uses defaults.
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new WorldTierTensuraConfig(data);
        return INSTANCE;
    }

    /**
     * Returns the cached snapshot, or loads one on first use.
     */
    public static WorldTierTensuraConfig get() {
        WorldTierTensuraConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    /**
     * Returns null when the file does not exist. On a read or parse error it returns a default
     * Data flagged unreadable, so loadOrCreate skips the write.
     */
    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, and loadOrCreate then treats it like a missing
            // file. Keys missing from the JSON keep the initial values from Data's field
            // declarations.
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            Data defaults = new Data();
            defaults.unreadable = true;
            return defaults;
        }
    }

    /**
     * Creates the parent directory first. An I/O failure is only logged, so loadOrCreate still
     * publishes a snapshot.
     */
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

    /**
     * Gson-mapped form of the file: each non-transient field name is a JSON key, and its initial
     * value is the default.
     */
    private static final class Data {
        /**
         * Transient, so Gson neither reads nor writes it; it only tells loadOrCreate not to
         * overwrite the file.
         */
        private transient boolean unreadable;
        /**
         * schemaVersion and note are written to the file but are never copied into the snapshot.
         */
        private int schemaVersion = 1;
        private String note = "Applies reduced World Tier scaling to Tensura mobs (default 60% less effective => multiplier 0.4), plus stronger custom bonus bands for Magicule Rich and Primordial Reawakening.";

        private boolean enabled = true;
        private double effectivenessMultiplier = 0.40D;

        private double healthPerTier = 0.10D;
        private double attackPerTier = 0.06D;
        private double speedPerTier = 0.02D;

        private int magiculeRichTierOrdinal = 4;
        private double magiculeRichHealthBonus = 0.25D;
        private double magiculeRichAttackBonus = 0.16D;
        private double magiculeRichSpeedBonus = 0.06D;

        private int primordialReawakeningTierOrdinal = 5;
        private double primordialReawakeningHealthBonus = 0.40D;
        private double primordialReawakeningAttackBonus = 0.25D;
        private double primordialReawakeningSpeedBonus = 0.10D;

        private boolean awakeningBandsEnabled = true;
        private double awakeningEpThreshold = 1_000_000D;
        private double genesisEpThreshold = 10_000_000D;
        private int genesisRequiredUltimateSkills = 1;

        private double awakenedGodBandHealthBonus = 0.80D;
        private double awakenedGodBandAttackBonus = 0.45D;
        private double awakenedGodBandSpeedBonus = 0.16D;

        private double awakenedGenesisBandHealthBonus = 1.80D;
        private double awakenedGenesisBandAttackBonus = 0.95D;
        private double awakenedGenesisBandSpeedBonus = 0.28D;

        private double searchRangeBlocks = 64.0D;
        private boolean requirePositiveEp = true;
        private boolean strictNamespaceFilter = true;
        private Set<String> namespaces = new LinkedHashSet<>();

        /**
         * Clamps values in place. Bonuses and per-tier fractions become non-negative, and the
         * ordered pairs are raised so the second value is never below the first.
         */
        private void sanitize() {
            this.effectivenessMultiplier = Math.max(0.0D, Math.min(1.0D, this.effectivenessMultiplier));

            this.healthPerTier = Math.max(0.0D, this.healthPerTier);
            this.attackPerTier = Math.max(0.0D, this.attackPerTier);
            this.speedPerTier = Math.max(0.0D, this.speedPerTier);

            // Raises the tier ordinal to at least 1 before it is used as the floor for the next
            // line. For example, magicule-rich 6 and primordial 5 become 6 and 6.
            this.magiculeRichTierOrdinal = Math.max(1, this.magiculeRichTierOrdinal);
            this.primordialReawakeningTierOrdinal = Math.max(this.magiculeRichTierOrdinal, this.primordialReawakeningTierOrdinal);

            this.magiculeRichHealthBonus = Math.max(0.0D, this.magiculeRichHealthBonus);
            this.magiculeRichAttackBonus = Math.max(0.0D, this.magiculeRichAttackBonus);
            this.magiculeRichSpeedBonus = Math.max(0.0D, this.magiculeRichSpeedBonus);

            this.primordialReawakeningHealthBonus = Math.max(0.0D, this.primordialReawakeningHealthBonus);
            this.primordialReawakeningAttackBonus = Math.max(0.0D, this.primordialReawakeningAttackBonus);
            this.primordialReawakeningSpeedBonus = Math.max(0.0D, this.primordialReawakeningSpeedBonus);

            this.awakeningEpThreshold = Math.max(0.0D, this.awakeningEpThreshold);
            // For example, an awakening threshold of 2,000,000 with a genesis threshold of
            // 1,000,000 raises genesis to 2,000,000.
            this.genesisEpThreshold = Math.max(this.awakeningEpThreshold, this.genesisEpThreshold);
            this.genesisRequiredUltimateSkills = Math.max(0, this.genesisRequiredUltimateSkills);

            this.awakenedGodBandHealthBonus = Math.max(0.0D, this.awakenedGodBandHealthBonus);
            this.awakenedGodBandAttackBonus = Math.max(0.0D, this.awakenedGodBandAttackBonus);
            this.awakenedGodBandSpeedBonus = Math.max(0.0D, this.awakenedGodBandSpeedBonus);

            this.awakenedGenesisBandHealthBonus = Math.max(0.0D, this.awakenedGenesisBandHealthBonus);
            this.awakenedGenesisBandAttackBonus = Math.max(0.0D, this.awakenedGenesisBandAttackBonus);
            this.awakenedGenesisBandSpeedBonus = Math.max(0.0D, this.awakenedGenesisBandSpeedBonus);

            // For example, a configured range of 0 becomes 4.
            this.searchRangeBlocks = Math.max(4.0D, this.searchRangeBlocks);
            // Covers "namespaces": null in the JSON.
            if (this.namespaces == null) {
                this.namespaces = new LinkedHashSet<>();
            }
            // An empty list gets the three default namespaces, so an empty set cannot be
            // configured, and the defaults are then written back to the file.
            if (this.namespaces.isEmpty()) {
                this.namespaces.add("tensura");
                this.namespaces.add("tensura_neb");
                this.namespaces.add("trnightmare");
            }
        }
    }
}
