/*
 * Loads per-core bonus amounts for elemental cores from a JSON file and floors every number at
 * zero. The file is then rewritten with the repaired values, unless it could not be parsed, and
 * the result is kept as a cached immutable instance. loadOrCreate performs that sequence and also
 * acts as a reload. get returns the cached instance and runs loadOrCreate only when none has been
 * created.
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

public final class ElementalCoreBonusConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("elemental_core_bonuses.json");

    private static volatile ElementalCoreBonusConfig INSTANCE;

    public final boolean enabled;
    public final int maxCoresCounted;
    public final double windDodgeChancePerCore;
    public final double fireCritDamageMultiplierPerCore;
    public final double earthArmorPerCore;
    public final double spatialEntityReachPerCore;
    public final double waterHealthPerCore;

    /**
     * Plain copies of primitives, so the instance keeps no reference to Data.
     */
    private ElementalCoreBonusConfig(Data data) {
        this.enabled = data.enabled;
        this.maxCoresCounted = data.maxCoresCounted;
        this.windDodgeChancePerCore = data.windDodgeChancePerCore;
        this.fireCritDamageMultiplierPerCore = data.fireCritDamageMultiplierPerCore;
        this.earthArmorPerCore = data.earthArmorPerCore;
        this.spatialEntityReachPerCore = data.spatialEntityReachPerCore;
        this.waterHealthPerCore = data.waterHealthPerCore;
    }

    public static ElementalCoreBonusConfig loadOrCreate() {
        Data data = read();
        if (data == null) {
            data = new Data();
        }

        // Sanitizing before the write means the file on disk ends up with the same floored values
        // the instance holds.
        data.sanitize();
        if (!data.unreadable) {
            // Skipped after a failed read, so the unparseable file is not overwritten with
            // defaults.
            write(data);
        }
        INSTANCE = new ElementalCoreBonusConfig(data);
        return INSTANCE;
    }

    /**
     * The volatile field is read once, so the check and the return see the same instance.
     */
    public static ElementalCoreBonusConfig get() {
        ElementalCoreBonusConfig cfg = INSTANCE;
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        // A missing file returns null, which loadOrCreate turns into defaults and writes out as a
        // new file.
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // Fields absent from the JSON keep their initializer values in Data.
            return GSON.fromJson(reader, Data.class);
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            Data defaults = new Data();
            defaults.unreadable = true;
            return defaults;
        }
    }

    /**
     * Creates the config folder when needed; failures are logged with the exception and not
     * rethrown.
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

    private static final class Data {
        /**
         * Transient, so Gson skips it when reading and when writing.
         */
        private transient boolean unreadable;
        /**
         * Kept in the file only; schemaVersion and note are not copied into the public fields.
         */
        private int schemaVersion = 1;
        private String note = "Bonuses applied while holding an item with embedded Tensura elemental cores in bundle_contents.";

        private boolean enabled = true;
        private int maxCoresCounted = 8;
        private double windDodgeChancePerCore = 5.0D;
        private double fireCritDamageMultiplierPerCore = 0.15D;
        private double earthArmorPerCore = 2.0D;
        private double spatialEntityReachPerCore = 0.5D;
        private double waterHealthPerCore = 4.0D;

        private void sanitize() {
            // Every value gets a floor of 0 and no ceiling: -3 becomes 0, and 0 itself is kept, so
            // maxCoresCounted may end up as 0.
            this.maxCoresCounted = Math.max(0, this.maxCoresCounted);
            this.windDodgeChancePerCore = Math.max(0.0, this.windDodgeChancePerCore);
            this.fireCritDamageMultiplierPerCore = Math.max(0.0, this.fireCritDamageMultiplierPerCore);
            this.earthArmorPerCore = Math.max(0.0, this.earthArmorPerCore);
            this.spatialEntityReachPerCore = Math.max(0.0, this.spatialEntityReachPerCore);
            this.waterHealthPerCore = Math.max(0.0, this.waterHealthPerCore);
        }
    }
}
