/*
 * Loads the boss skill autocast settings from a JSON file under the game config directory, repairs
 * out-of-range or missing values, writes the repaired form back, and publishes the result as an
 * immutable shared instance. Data is the mutable form that Gson maps to and from JSON.
 * loadOrCreate runs read, then Data.sanitize, then write, and then copies Data into the public
 * final fields. get returns the cached instance and loads it on first use. A file that fails to
 * parse is never overwritten, so the bad file stays on disk while defaults are used.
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

public final class ApothicBossSkillConfig {
    /**
     * Pretty printing keeps the rewritten file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("apothic_boss_skills.json");

    /**
     * Volatile, so a thread calling get sees a fully built instance once another thread has stored
     * it; loadOrCreate replaces it on every call.
     */
    private static volatile ApothicBossSkillConfig INSTANCE;

    public final boolean enabled;
    public final boolean includeApothMiniBosses;
    public final double chancePerBoss;
    public final int defaultCooldownTicks;
    public final double maxRangeBlocks;
    public final boolean strictEntityAllowlist;
    public final Set<String> allowedEntityTypes;
    public final boolean grantRandomGreaterSpiritSkills;
    public final int minRandomGreaterSpiritSkills;
    public final int maxRandomGreaterSpiritSkills;
    public final Set<String> greaterSpiritSkillIds;
    public final Set<String> deniedSkillTypes;
    public final Set<String> deniedSkillIds;

    /**
     * Set.copyOf turns each set into an unmodifiable copy, so later changes to Data do not reach
     * this object; the copies no longer keep the insertion order that LinkedHashSet had.
     */
    private ApothicBossSkillConfig(Data data) {
        this.enabled = data.enabled;
        this.includeApothMiniBosses = data.includeApothMiniBosses;
        this.chancePerBoss = data.chancePerBoss;
        this.defaultCooldownTicks = data.defaultCooldownTicks;
        this.maxRangeBlocks = data.maxRangeBlocks;
        this.strictEntityAllowlist = data.strictEntityAllowlist;
        this.allowedEntityTypes = Set.copyOf(data.allowedEntityTypes);

        this.grantRandomGreaterSpiritSkills = data.grantRandomGreaterSpiritSkills;
        this.minRandomGreaterSpiritSkills = data.minRandomGreaterSpiritSkills;
        this.maxRandomGreaterSpiritSkills = data.maxRandomGreaterSpiritSkills;
        this.greaterSpiritSkillIds = Set.copyOf(data.greaterSpiritSkillIds);

        this.deniedSkillTypes = Set.copyOf(data.deniedSkillTypes);
        this.deniedSkillIds = Set.copyOf(data.deniedSkillIds);
    }

    /**
     * Also serves as a reload: each call reads the file again and replaces the cached instance,
     * while instances already handed out keep their old values.
     */
    public static ApothicBossSkillConfig loadOrCreate() {
        Data data = read();
        // read returns null only when the file does not exist, so on first start the defaults are
        // used and then written out, which creates the file.
        if (data == null) {
            data = new Data();
        }

        data.sanitize();
        // Skipping the write keeps the user's unparseable file instead of replacing it with
        // defaults; a readable file is rewritten with the clamped values and with any keys it
        // lacked filled in from the Data defaults.
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new ApothicBossSkillConfig(data);
        return INSTANCE;
    }

    /**
     * Reads the volatile field once into a local, so the null check and the return use the same
     * value.
     */
    public static ApothicBossSkillConfig get() {
        ApothicBossSkillConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }

        // Gson fills only the fields named in the file, and the rest keep the initializer values
        // in Data; a key given as null sets a set field to null, which sanitize then repairs.
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            // The defaults are flagged so that loadOrCreate does not write them over the file it
            // could not read.
            Data defaults = new Data();
            defaults.unreadable = true;
            return defaults;
        }
    }

    /**
     * Errors are logged and swallowed, so a failed write never stops loading; the instance is
     * still built from the in-memory data.
     */
    private static void write(Data data) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // newBufferedWriter with no options truncates an existing file, so the serialized Data
            // replaces the whole file.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ex) {
            ApothicNightmaresMod.LOGGER.error("Failed to write {}", CONFIG_PATH, ex);
        }
    }

    private static final class Data {
        /**
         * Transient, so Gson neither reads it from the JSON nor writes it; it only signals a read
         * failure to loadOrCreate.
         */
        private transient boolean unreadable;
        /**
         * schemaVersion and note are written into the file but are not copied into the public
         * config.
         */
        private int schemaVersion = 1;
        private String note = "Controls apothic boss skill autocast integration via Nightmare Utils.";

        private boolean enabled = true;
        private boolean includeApothMiniBosses = true;
        private double chancePerBoss = 0.45D;
        private int defaultCooldownTicks = 60;
        private double maxRangeBlocks = 20.0D;

        private boolean strictEntityAllowlist = false;
        private Set<String> allowedEntityTypes = new LinkedHashSet<>();

        private boolean grantRandomGreaterSpiritSkills = true;
        private int minRandomGreaterSpiritSkills = 2;
        private int maxRandomGreaterSpiritSkills = 4;
        private Set<String> greaterSpiritSkillIds = new LinkedHashSet<>();

        private Set<String> deniedSkillTypes = new LinkedHashSet<>();
        private Set<String> deniedSkillIds = new LinkedHashSet<>();

        private void sanitize() {
            // Clamps into 0..1: for example 1.7 becomes 1.0 and -0.2 becomes 0.0, and the clamped
            // value is the one written back.
            this.chancePerBoss = Math.max(0.0D, Math.min(1.0D, this.chancePerBoss));
            // Cooldown and range have floors of 1 but no ceiling.
            this.defaultCooldownTicks = Math.max(1, this.defaultCooldownTicks);
            this.maxRangeBlocks = Math.max(1.0D, this.maxRangeBlocks);

            this.minRandomGreaterSpiritSkills = Math.max(0, this.minRandomGreaterSpiritSkills);
            // The max is raised only after the min has been floored, so the range is never
            // inverted: min 5 with max 3 ends as 5 and 5, and min -2 with max -1 ends as 0 and 0.
            this.maxRandomGreaterSpiritSkills = Math.max(this.minRandomGreaterSpiritSkills, this.maxRandomGreaterSpiritSkills);

            // These null checks cover sets given as null in the file; the isEmpty checks below
            // need a non-null set.
            if (this.allowedEntityTypes == null) {
                this.allowedEntityTypes = new LinkedHashSet<>();
            }
            if (this.greaterSpiritSkillIds == null) {
                this.greaterSpiritSkillIds = new LinkedHashSet<>();
            }
            if (this.deniedSkillTypes == null) {
                this.deniedSkillTypes = new LinkedHashSet<>();
            }
            if (this.deniedSkillIds == null) {
                this.deniedSkillIds = new LinkedHashSet<>();
            }

            // An empty set is refilled with the built-in entries, so emptying this list in the
            // file does not stick: on the next load the defaults come back and are written to the
            // file. The entry ending in an asterisk is stored as plain text like the others, and
            // nothing here expands it.
            if (this.allowedEntityTypes.isEmpty()) {
                this.allowedEntityTypes.add("tensura:otherworlder");
                this.allowedEntityTypes.add("tensura:charybdis");
                this.allowedEntityTypes.add("tensura_neb:*");
            }

            // Follows the same refill rule; the min and max counts above are not checked against
            // how many ids this set holds.
            if (this.greaterSpiritSkillIds.isEmpty()) {
                this.greaterSpiritSkillIds.add("tensura:water_blade");
                this.greaterSpiritSkillIds.add("tensura:water_current_control");
                this.greaterSpiritSkillIds.add("tensura:water_cutter");
                this.greaterSpiritSkillIds.add("tensura:wind_blade");
                this.greaterSpiritSkillIds.add("tensura:wind_cutter");
                this.greaterSpiritSkillIds.add("tensura:fire_ball");
                this.greaterSpiritSkillIds.add("tensura:fire_bolt");
                this.greaterSpiritSkillIds.add("tensura:stone_shot");
                this.greaterSpiritSkillIds.add("tensura:earth_spikes");
                this.greaterSpiritSkillIds.add("tensura:electro_blast");
                this.greaterSpiritSkillIds.add("tensura:wind_manipulation");
                this.greaterSpiritSkillIds.add("tensura:water_manipulation");
                this.greaterSpiritSkillIds.add("tensura:spatial_motion");
                this.greaterSpiritSkillIds.add("tensura:spatial_manipulation");
                this.greaterSpiritSkillIds.add("tensura:gravity_manipulation");
                this.greaterSpiritSkillIds.add("tensura:degenerate");
                this.greaterSpiritSkillIds.add("tensura:five_petals_thrust");
                this.greaterSpiritSkillIds.add("tensura:eight_petals_flash");
            }

            // The two denial sets are refilled independently, so clearing one leaves the other's
            // entries in place.
            if (this.deniedSkillTypes.isEmpty()) {
                this.deniedSkillTypes.add("debug");
            }

            if (this.deniedSkillIds.isEmpty()) {
                this.deniedSkillIds.add("tensura:researcher");
                this.deniedSkillIds.add("tensura:analytical_appraisal");
            }
        }
    }
}
