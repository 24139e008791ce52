// Stand-in for the dedicated server and FML: loads the data packs and mods on the class path, starts, then runs console commands as the operator player.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class Main {
    // The other mods of the pack, present here as the stand-ins in stubs/.
    private static final List<String> PACK_MODS = List.of("tensura", "legacytensura", "apotheosis", "placebo", "nightmareutils");

    private Main() {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = boot();
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        CommandSourceStack source = new CommandSourceStack(c -> System.out.println(c.getString()), server.overworld(), player, 4);
        System.out.println("Done. Type a command, e.g. /apothicnightmares_test help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                server.getCommands().getDispatcher().execute(line.startsWith("/") ? line.substring(1) : line, source);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    public static MinecraftServer boot() throws Exception {
        // These ids report as loaded to ModList even though no class is built for them; only
        // neoforge.mods.toml entries reach construct.
        PACK_MODS.forEach(ModList.get()::setLoaded);
        loadMods();
        MinecraftServer server = new MinecraftServer(new Random().nextLong());
        loadEnchantments(server);
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server.overworld(), "Dev"));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }

    // As FML: each [[mods]] entry of a neoforge.mods.toml names a mod whose @Mod class is built with a mod event bus.
    private static void loadMods() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            for (String section : Files.readString(Path.of(toml.toURI())).split("\\[\\[")) {
                Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(section);
                if (section.startsWith("mods]]") && id.find()) {
                    ModList.get().setLoaded(id.group(1));
                    construct(root, id.group(1), loader);
                }
            }
        }
    }

    private static void construct(Path root, String modId, ClassLoader loader) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(".class", "").replace(file.getFileSystem().getSeparator(), ".");
                Mod mod = Class.forName(name, false, loader).getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    // Only a constructor taking exactly an IEventBus is looked up, whereas FML
                    // also accepts one taking a ModContainer or Dist, or none.
                    Class.forName(name, true, loader).getConstructor(IEventBus.class).newInstance(new EventBus());
                }
            }
        }
    }

    // As a data pack load: each data/<namespace>/enchantment/<path>.json on the class path is registered.
    private static void loadEnchantments(MinecraftServer server) throws Exception {
        Registry<Enchantment> registry = server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("data"))) {
            Path data = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                    Path rel = data.relativize(file);
                    if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("enchantment")) {
                        // The parsed JSON is discarded and each entry registers a blank
                        // Enchantment, unlike a data pack load, which decodes the file into the
                        // enchantment's definition.
                        JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                        String path = rel.getName(2).toString().replace(".json", "");
                        Registry.register(registry, ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), path), new Enchantment());
                    }
                }
            }
        }
    }
}
