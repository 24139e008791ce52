/*
 * Covers config loading at mod start and server start: the four bad files written before boot,
 * text that no config can parse, and how the Endersurge exclusion list combines detected ids with
 * manual lists. Boot results come from the values Harness captured, because reset has already
 * replaced the loaded configs before any test runs. A test makes the mod read new file contents by
 * writing them with Harness.config, then calling loadConfigs or posting ServerStartingEvent.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.gartetec.apothicnightmares.compat.EndersurgeCompat;
import dev.gartetec.apothicnightmares.config.CurseGuardConfig;

import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModStartTest {
    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * Stems of the eight files loadConfigs reads. endersurge_exclusions is handled on its own
     * because it is read at server start, not by loadConfigs.
     */
    private static final String[] CONFIGS = {"spawn_gates", "apothic_boss_spawns", "apothic_boss_skills", "world_tier_tensura",
            "curse_guard", "engravement_powers", "elemental_core_bonuses", "tome_bookshelf_stats"};

    @Test
    void modLoadWritesEightConfigsAndSanitizesWhatItReads() throws Exception {
        for (String name : CONFIGS) {
            assertTrue(Files.exists(Harness.CONFIG.resolve(name + ".json")), name);
        }
        assertEquals(0.0D, Harness.BOOT_SPAWN_GATE.highEpThreshold, "negative threshold raised to 0");
        assertEquals(5000.0D, Harness.BOOT_SPAWN_GATE.highEpLootPinataThreshold, "unset value keeps its default");
        assertEquals(4.0D, Harness.BOOT_TOME.eternaMax, "max below its min raised to it");
        assertEquals(ResourceLocation.parse("apothicnightmares:kanabo_imprisonment"), Harness.BOOT_POWERS.kanaboImprisonmentId);
        assertTrue(Harness.BOOT_CURSE.blockGrindstoneRemoval, "bad JSON falls back to defaults");
    }

    @Test
    void badJsonFallsBackToDefaultsAndLeavesTheUsersFileAsItIs() throws Exception {
        // Real keys followed by a trailing comma and stray text, so the document as a whole fails
        // to parse. If any part were accepted, the manual lists would show up in the last two
        // checks.
        String bad = "{\"manualProtectedIds\": [\"tensura:my_curse\"], \"manualInclude\": [\"minecraft:sharpness\"],}x";
        for (String name : CONFIGS) {
            Harness.config(name + ".json", bad);
        }
        Harness.config("endersurge_exclusions.json", bad);
        Harness.loadConfigs();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(Harness.SERVER));

        for (String name : CONFIGS) {
            // Each file is left exactly as written rather than overwritten with defaults.
            assertEquals(bad, Files.readString(Harness.CONFIG.resolve(name + ".json")), name);
        }
        assertEquals(bad, Files.readString(Harness.CONFIG.resolve("endersurge_exclusions.json")));
        assertTrue(CurseGuardConfig.get().manualProtectedIds.isEmpty(), "defaults in use");
        assertFalse(EndersurgeCompat.isEndersurgeExcluded(ResourceLocation.parse("minecraft:sharpness")), "defaults in use");
    }

    @Test
    void serverStartingWritesExclusionsWithOverridesOverDetected() throws Exception {
        // Registered before the event so both ids are in the enchantment registry when the
        // exclusions are computed.
        Harness.enchantment("tensura:engr_sharp");
        Harness.enchantment("minecraft:sharpness");
        Harness.config("endersurge_exclusions.json", """
                {"manualInclude": ["minecraft:sharpness", "apothicnightmares:kunai_multishot"],
                 "manualExclude": ["apothicnightmares:spatial_bow", "apothicnightmares:kunai_multishot"]}""");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(Harness.SERVER));

        String written = Files.readString(Harness.CONFIG.resolve("endersurge_exclusions.json"));
        // The detected list includes the registered tensura:engr_sharp. minecraft:sharpness
        // appears in the file only through manualInclude, so it must be absent from
        // detectedEngravements.
        assertTrue(written.contains("tensura:engr_sharp") && written.contains("apothicnightmares:ep_flow_repair"), written);
        assertFalse(JsonParser.parseString(written).getAsJsonObject().get("detectedEngravements").toString().contains("sharpness"));
        // Precedence: manualExclude beats both detection and manualInclude, manualInclude adds ids
        // detection missed, and an id in no list is not excluded.
        assertTrue(EndersurgeCompat.isEndersurgeExcluded(ResourceLocation.parse("apothicnightmares:kanabo_imprisonment")), "detected");
        assertTrue(EndersurgeCompat.isEndersurgeExcluded(ResourceLocation.parse("minecraft:sharpness")), "manualInclude");
        assertFalse(EndersurgeCompat.isEndersurgeExcluded(ResourceLocation.parse("apothicnightmares:spatial_bow")), "manualExclude over detected");
        assertFalse(EndersurgeCompat.isEndersurgeExcluded(ResourceLocation.parse("apothicnightmares:kunai_multishot")), "manualExclude over manualInclude");
        assertFalse(EndersurgeCompat.isEndersurgeExcluded(ResourceLocation.parse("minecraft:protection")), "neither");
    }
}
