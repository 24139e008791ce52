/*
 * Loads the tuning values for several engravement effects from a JSON file into one immutable,
 * globally cached object. loadOrCreate reads the file into a mutable Data and falls back to
 * defaults when the file is missing or reads as null. It repairs and clamps the values in sanitize
 * and writes them back unless reading failed. Only then does it build the instance, whose
 * constructor parses the id strings. get returns the cached instance and loads it on first use,
 * and calling loadOrCreate again replaces it.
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

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Global Apothic Nightmares runtime hooks for added engravements.
 */
public final class EngravementPowerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("engravement_powers.json");

    /**
     * volatile makes a newly assigned instance visible to other threads that read it through get,
     * without locking.
     */
    private static volatile EngravementPowerConfig INSTANCE;

    public final boolean enabled;
    public final ResourceLocation kanaboImprisonmentId;
    public final int kanaboCooldownTicks;
    public final int kanaboDurationTicks;

    public final ResourceLocation spatialBowId;
    public final float spatialBonusDamage;
    public final float severanceBonusDamage;

    public final ResourceLocation kunaiMultishotId;
    public final int kunaiExtraProjectiles;
    public final int kunaiCooldownTicks;
    public final float kunaiProjectileDamageMultiplier;

    public final ResourceLocation epFlowRepairId;
    public final int epFlowMpPerDurability;
    public final int epFlowMaxDurabilityPerTick;

    public final ResourceLocation sickleHipokteReapingId;
    /**
     * The two item ids stay strings; sanitize only checks that they parse and resets them to their
     * defaults otherwise.
     */
    public final String hipokuteGrassItemId;
    public final String hipokuteSeedsItemId;

    private EngravementPowerConfig(Data data) {
        this.enabled = data.enabled;
        // Safe to parse here because sanitize has already replaced any id string that tryParse
        // rejects with a valid default.
        this.kanaboImprisonmentId = ResourceLocation.parse(data.kanaboImprisonmentId);
        this.kanaboCooldownTicks = data.kanaboCooldownTicks;
        this.kanaboDurationTicks = data.kanaboDurationTicks;
        this.spatialBowId = ResourceLocation.parse(data.spatialBowId);
        this.spatialBonusDamage = data.spatialBonusDamage;
        this.severanceBonusDamage = data.severanceBonusDamage;
        this.kunaiMultishotId = ResourceLocation.parse(data.kunaiMultishotId);
        this.kunaiExtraProjectiles = data.kunaiExtraProjectiles;
        this.kunaiCooldownTicks = data.kunaiCooldownTicks;
        this.kunaiProjectileDamageMultiplier = data.kunaiProjectileDamageMultiplier;
        this.epFlowRepairId = ResourceLocation.parse(data.epFlowRepairId);
        this.epFlowMpPerDurability = data.epFlowMpPerDurability;
        this.epFlowMaxDurabilityPerTick = data.epFlowMaxDurabilityPerTick;
        this.sickleHipokteReapingId = ResourceLocation.parse(data.sickleHipokteReapingId);
        this.hipokuteGrassItemId = data.hipokuteGrassItemId;
        this.hipokuteSeedsItemId = data.hipokuteSeedsItemId;
    }

    public static EngravementPowerConfig loadOrCreate() {
        // Null means no file or a document Gson read as null, such as an empty file. A failed read
        // returns defaults flagged unreadable instead.
        Data data = read();
        if (data == null) {
            data = new Data();
        }
        // Must run before write and before the constructor, so that corrected values reach the
        // file and every id string parses. For example, a kanaboCooldownTicks of 0 in the file
        // becomes 1 both on disk and in the instance.
        data.sanitize();
        if (!data.unreadable) {
            write(data);
        }
        INSTANCE = new EngravementPowerConfig(data);
        return INSTANCE;
    }

    public static EngravementPowerConfig get() {
        EngravementPowerConfig cfg = INSTANCE;
        // The first call loads and caches the config; later calls return the cached object without
        // touching the disk.
        return cfg != null ? cfg : loadOrCreate();
    }

    private static Data read() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // Gson builds Data through its no-arg constructor, so keys missing from the file keep
            // their initializer values and appear in the file after the write-back.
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
            // A failed write is only logged; the sanitized values are still used in memory.
            ApothicNightmaresMod.LOGGER.error("Failed to write {}", CONFIG_PATH, ex);
        }
    }

    private static final class Data {
        /**
         * Gson skips transient fields, so this flag never reaches the file and is set only by
         * read.
         */
        private transient boolean unreadable;
        private int schemaVersion = 1;
        private String note = "Configurable runtime behavior hooks for newly-added apothicnightmares engravements.";

        private boolean enabled = true;

        // Kanabo Imprisonment: cooldown and duration in ticks.
        private String kanaboImprisonmentId = "apothicnightmares:kanabo_imprisonment";
        private int kanaboCooldownTicks = 100;
        private int kanaboDurationTicks = 20;

        // Spatial Bow: bonus damage.
        private String spatialBowId = "apothicnightmares:spatial_bow";
        private float spatialBonusDamage = 50.0f;

        // Severance: bonus damage.
        private float severanceBonusDamage = 50.0f;

        // Kunai Multishot: extra projectiles with cooldown.
        private String kunaiMultishotId = "apothicnightmares:kunai_multishot";
        private int kunaiExtraProjectiles = 2;
        private int kunaiCooldownTicks = 12;
        private float kunaiProjectileDamageMultiplier = 0.35f;

        // EP Flow Repair: MP cost per durability point and per-tick repair cap.
        private String epFlowRepairId = "apothicnightmares:ep_flow_repair";
        private int epFlowMpPerDurability = 20;
        private int epFlowMaxDurabilityPerTick = 4;

        // Sickle Hipokute Reaping: engravement and item ids.
        private String sickleHipokteReapingId = "apothicnightmares:sickle_hipokte_reaping";
        private String hipokuteGrassItemId = "tensura:hipokute_grass";
        private String hipokuteSeedsItemId = "tensura:hipokute_seeds";

        private void sanitize() {
            // An id that does not parse as a resource location, such as one containing a space, is
            // reset to its default rather than rejected.
            if (ResourceLocation.tryParse(kanaboImprisonmentId) == null) {
                kanaboImprisonmentId = "apothicnightmares:kanabo_imprisonment";
            }
            if (ResourceLocation.tryParse(spatialBowId) == null) {
                spatialBowId = "apothicnightmares:spatial_bow";
            }
            if (ResourceLocation.tryParse(kunaiMultishotId) == null) {
                kunaiMultishotId = "apothicnightmares:kunai_multishot";
            }
            if (ResourceLocation.tryParse(epFlowRepairId) == null) {
                epFlowRepairId = "apothicnightmares:ep_flow_repair";
            }
            if (ResourceLocation.tryParse(sickleHipokteReapingId) == null) {
                sickleHipokteReapingId = "apothicnightmares:sickle_hipokte_reaping";
            }
            if (ResourceLocation.tryParse(hipokuteGrassItemId) == null) {
                hipokuteGrassItemId = "tensura:hipokute_grass";
            }
            if (ResourceLocation.tryParse(hipokuteSeedsItemId) == null) {
                hipokuteSeedsItemId = "tensura:hipokute_seeds";
            }
            // Tick counts, the MP cost per point and the per-tick repair cap get a floor of 1.
            // Damage values, the multiplier and the extra projectile count get a floor of 0. There
            // is no upper limit, so a kunaiExtraProjectiles of -3 becomes 0 while 40 passes
            // unchanged.
            kanaboCooldownTicks = Math.max(1, kanaboCooldownTicks);
            kanaboDurationTicks = Math.max(1, kanaboDurationTicks);
            spatialBonusDamage = Math.max(0.0f, spatialBonusDamage);
            severanceBonusDamage = Math.max(0.0f, severanceBonusDamage);
            kunaiExtraProjectiles = Math.max(0, kunaiExtraProjectiles);
            kunaiCooldownTicks = Math.max(1, kunaiCooldownTicks);
            kunaiProjectileDamageMultiplier = Math.max(0.0f, kunaiProjectileDamageMultiplier);
            epFlowMpPerDurability = Math.max(1, epFlowMpPerDurability);
            epFlowMaxDurabilityPerTick = Math.max(1, epFlowMaxDurabilityPerTick);
        }
    }
}
