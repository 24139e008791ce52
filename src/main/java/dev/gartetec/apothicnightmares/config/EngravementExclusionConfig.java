/*
 * Builds the Endersurge exclusion list for engravement enchantments from a JSON file and the
 * engravement ids discovered at load time. loadOrCreate reads the file into a ConfigFile, and
 * mergeWithDefaults replaces its detected list with the discovered ids and seeds the namespaces.
 * The result is then written back unless reading failed. The returned instance holds its own
 * copies of the three id sets, so isExcluded answers from memory and file edits take effect only
 * on the next load. looksLikeEngravement is a separate name-based test for registry scans.
 */
package dev.gartetec.apothicnightmares.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.gartetec.apothicnightmares.ApothicNightmaresMod;
import dev.gartetec.apothicnightmares.compat.tensura.TensuraEngravementRules;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * JSON-backed Endersurge exclusion list for engravement enchantments.
 *
 * <p>Stored in {@code config/apothicnightmares/endersurge_exclusions.json}. The
 * detected list is rebuilt from the discovered engravements on every load;
 * {@code manualInclude} and {@code manualExclude} override it.</p>
 */
public final class EngravementExclusionConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("apothicnightmares")
            .resolve("endersurge_exclusions.json");

    /**
     * Ids are kept in their namespace:path toString form, which is also the key isExcluded builds,
     * so both sides must stay in that format.
     */
    private final Set<String> detectedEngravements;
    private final Set<String> manualInclude;
    private final Set<String> manualExclude;
    private final boolean autoDetectFromRegistry;

    private EngravementExclusionConfig(
            Set<String> detectedEngravements,
            Set<String> manualInclude,
            Set<String> manualExclude,
            boolean autoDetectFromRegistry
    ) {
        this.detectedEngravements = detectedEngravements;
        this.manualInclude = manualInclude;
        this.manualExclude = manualExclude;
        this.autoDetectFromRegistry = autoDetectFromRegistry;
    }

    public static EngravementExclusionConfig loadOrCreate(Set<ResourceLocation> discoveredEngravements) {
        // LinkedHashSet drops duplicate ids and keeps the discovered order, which is the order
        // written to the file.
        Set<String> discovered = new LinkedHashSet<>();
        for (ResourceLocation id : discoveredEngravements) {
            discovered.add(id.toString());
        }

        // Null means no file, or a document Gson reads as null such as an empty file. An
        // unreadable file instead yields defaults flagged unreadable, and mergeWithDefaults reuses
        // that same object, so the flag reaches merged.
        ConfigFile disk = readExisting();
        ConfigFile merged = mergeWithDefaults(disk, discovered);

        // Persist the merged data, unless the file on disk could not be read.
        if (!merged.unreadable) {
            write(merged);
        }

        // Copies the sets so this instance shares nothing with the ConfigFile that was just
        // serialized.
        return new EngravementExclusionConfig(
                new LinkedHashSet<>(merged.detectedEngravements),
                new LinkedHashSet<>(merged.manualInclude),
                new LinkedHashSet<>(merged.manualExclude),
                merged.autoDetectFromRegistry
        );
    }

    public boolean isExcluded(ResourceLocation enchantmentId) {
        String key = enchantmentId.toString();
        // The checks run in priority order. An id in manualExclude returns false even if it is
        // also in manualInclude, and an id in manualInclude returns true even if it was not
        // detected. Otherwise the detected list counts only while autoDetectFromRegistry is on;
        // for example, a detected id returns false when that flag is false.
        if (manualExclude.contains(key)) {
            return false;
        }
        if (manualInclude.contains(key)) {
            return true;
        }
        return autoDetectFromRegistry && detectedEngravements.contains(key);
    }

    private static ConfigFile readExisting() {
        if (!Files.exists(CONFIG_PATH)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            ConfigFile cfg = GSON.fromJson(reader, ConfigFile.class);
            if (cfg == null) {
                return null;
            }
            // A JSON null assigns null to a set field, and sanitize turns it into an empty set so
            // the merge can use it.
            cfg.sanitize();
            return cfg;
        } catch (IOException | JsonParseException ex) {
            ApothicNightmaresMod.LOGGER.warn("Failed to read {}, using defaults: {}", CONFIG_PATH, ex.getMessage());
            ConfigFile defaults = new ConfigFile();
            defaults.unreadable = true;
            return defaults;
        }
    }

    private static ConfigFile mergeWithDefaults(ConfigFile existing, Set<String> discovered) {
        ConfigFile merged = existing != null ? existing : new ConfigFile();
        merged.sanitize();
        // The detected list is replaced, not merged, so ids added to it by hand are dropped on the
        // next load.
        merged.detectedEngravements.clear();
        merged.detectedEngravements.addAll(discovered);
        // Namespaces are seeded only while the set is empty, so a non-empty list from the file is
        // kept as is. Which optional namespaces are added depends on the mods loaded at that
        // moment.
        if (merged.defaultNamespaces.isEmpty()) {
            merged.defaultNamespaces.add("tensura");
            if (ModList.get().isLoaded("trnightmare")) {
                merged.defaultNamespaces.add("trnightmare");
            }
            if (ModList.get().isLoaded("vampirism")) {
                merged.defaultNamespaces.add("vampirism");
            }
        }
        return merged;
    }

    private static void write(ConfigFile cfg) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(cfg, writer);
            }
        } catch (IOException ex) {
            ApothicNightmaresMod.LOGGER.error("Failed to write {}", CONFIG_PATH, ex);
        }
    }

    /**
     * Utility for registry scans to detect likely engravement IDs.
     */
    public static boolean looksLikeEngravement(ResourceLocation enchantmentId) {
        String namespace = enchantmentId.getNamespace().toLowerCase(Locale.ROOT);
        String path = enchantmentId.getPath().toLowerCase(Locale.ROOT);

        // Both parts are lowercased first, so every match ignores case. For example, a path of
        // curse_engr_x passes in one of the three listed namespaces, but in any other namespace it
        // passes only through the known-engravement check.
        if (path.contains("engrave") || path.contains("engravement")) {
            return true;
        }

        if (TensuraEngravementRules.isKnownEngravement(enchantmentId)) {
            return true;
        }

        if (namespace.equals("tensura") || namespace.equals("trnightmare") || namespace.equals("vampirism")) {
            return path.contains("curse_engr") || path.startsWith("engr_");
        }

        return false;
    }

    private static final class ConfigFile {
        /**
         * transient makes Gson skip this flag when reading and writing, so it is set only by
         * readExisting.
         */
        private transient boolean unreadable;
        private int schemaVersion = 1;
        private String note = "Auto-generated Endersurge exclusion list for engravements. "
                + "Keep detected list read-only; use manualInclude/manualExclude for overrides.";
        private boolean autoDetectFromRegistry = true;
        private Set<String> defaultNamespaces = new LinkedHashSet<>();
        private Set<String> detectedEngravements = new LinkedHashSet<>();
        private Set<String> manualInclude = new LinkedHashSet<>();
        private Set<String> manualExclude = new LinkedHashSet<>();

        private void sanitize() {
            if (defaultNamespaces == null) {
                defaultNamespaces = new LinkedHashSet<>();
            }
            if (detectedEngravements == null) {
                detectedEngravements = new LinkedHashSet<>();
            }
            if (manualInclude == null) {
                manualInclude = new LinkedHashSet<>();
            }
            if (manualExclude == null) {
                manualExclude = new LinkedHashSet<>();
            }
        }
    }
}
