/*
 * Computes extra Eterna, Quanta and Arcana that a container block entity contributes from the
 * Tensura magic tomes and battlewill manuals stored in it. For each eligible stack, the bound
 * skill id is read through a reflectively resolved data component. The id then picks one stat and
 * a value within its configured range, seeded from the world seed and the skill id so the result
 * repeats. All per-slot values are summed. Reflection for the component is resolved once and
 * cached in static volatile fields. A disabled config, a non-container block, no reachable server,
 * or no eligible item all produce zero stats.
 */
package dev.gartetec.apothicnightmares.compat.tensura;

import dev.gartetec.apothicnightmares.config.TomeBookshelfStatConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;

public final class TensuraTomeBookshelfStats {

    /**
     * Holds the value of the SKILL static field; its get method is invoked to obtain the
     * DataComponentType.
     */
    private static volatile Object skillComponentSupplier;
    private static volatile Method supplierGetMethod;
    private static volatile Method itemStackGetMethod;
    private static volatile boolean reflectionReady;
    private static volatile boolean reflectionFailed;

    private TensuraTomeBookshelfStats() {}

    /**
     * Stats from each eligible stack are added together, so two tomes each giving 1.5 Eterna yield
     * 3.0.
     */
    public static Stats bonusForSlot(LevelReader level, BlockPos pos) {
        TomeBookshelfStatConfig cfg = TomeBookshelfStatConfig.get();
        if (!cfg.enabled) {
            return Stats.ZERO;
        }
        if (!(level.getBlockEntity(pos) instanceof Container c)) {
            return Stats.ZERO;
        }

        // Seeding needs the server's overworld, so readers with no server reachable contribute
        // nothing.
        MinecraftServer server = extractServer(level);
        if (server == null) {
            return Stats.ZERO;
        }

        double eterna = 0.0D;
        double quanta = 0.0D;
        double arcana = 0.0D;

        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack stack = c.getItem(i);
            // Stacks are skipped if they are empty, not an eligible item, or have no bound skill
            // id.
            if (stack == null || stack.isEmpty() || !isEligibleTomeOrManual(stack)) {
                continue;
            }

            ResourceLocation skillId = extractBoundSkillId(stack);
            if (skillId == null) {
                continue;
            }

            SpellStat stat = randomForSkill(server, skillId, cfg);
            eterna += stat.eterna;
            quanta += stat.quanta;
            arcana += stat.arcana;
        }

        // Sums are kept as doubles and narrowed to floats only here.
        return new Stats((float) eterna, (float) quanta, (float) arcana);
    }

    /**
     * Only tensura:magic_tome and tensura:battlewill_manual qualify.
     */
    private static boolean isEligibleTomeOrManual(ItemStack stack) {
        String namespace = stack.getItemHolder().getKey().location().getNamespace();
        if (!Objects.equals(namespace, "tensura")) {
            return false;
        }
        String path = stack.getItemHolder().getKey().location().getPath();
        return Objects.equals(path, "magic_tome") || Objects.equals(path, "battlewill_manual");
    }

    private static ResourceLocation extractBoundSkillId(ItemStack stack) {
        if (!prepareReflection()) {
            return null;
        }
        try {
            Object supplier = skillComponentSupplier;
            if (supplier == null) {
                return null;
            }
            // The component type is fetched from the supplier on each call, not cached.
            Object component = supplierGetMethod.invoke(supplier);
            if (!(component instanceof DataComponentType<?> dataComponentType)) {
                return null;
            }
            Object out = itemStackGetMethod.invoke(stack, dataComponentType);
            if (!(out instanceof ResourceLocation id)) {
                return null;
            }
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    private static SpellStat randomForSkill(MinecraftServer server, ResourceLocation skillId, TomeBookshelfStatConfig cfg) {
        // A missing overworld falls back to seed 0.
        long worldSeed = Optional.ofNullable(server.overworld()).map(w -> w.getSeed()).orElse(0L);
        // Deterministic per world and skill, so a given tome always yields the same stat
        long seed = worldSeed ^ ((long) skillId.hashCode() * 0x9E3779B97F4A7C15L) ^ 0xC6A4A7935BD1E995L;
        Random rng = new Random(seed);

        // Each skill feeds exactly one stat: bucket 0 is Eterna, 1 is Quanta and anything else is
        // Arcana.
        int bucket = rng.nextInt(3);
        return switch (bucket) {
            case 0 -> new SpellStat(roll(rng, cfg.eternaMin, cfg.eternaMax), 0.0D, 0.0D);
            case 1 -> new SpellStat(0.0D, roll(rng, cfg.quantaMin, cfg.quantaMax), 0.0D);
            default -> new SpellStat(0.0D, 0.0D, roll(rng, cfg.arcanaMin, cfg.arcanaMax));
        };
    }

    /**
     * Returns min when the range is empty or inverted. Otherwise the value is uniform in [min,
     * max): for example, min 1 and max 3 with a draw of 0.5 give 2.
     */
    private static double roll(Random random, double min, double max) {
        if (max <= min) {
            return min;
        }
        return min + (random.nextDouble() * (max - min));
    }

    /**
     * Calls getServer reflectively on the reader's runtime class, and returns null when the method
     * is missing or returns something that is not a MinecraftServer.
     */
    private static MinecraftServer extractServer(LevelReader level) {
        try {
            Method method = level.getClass().getMethod("getServer");
            Object out = method.invoke(level);
            if (!(out instanceof MinecraftServer server)) {
                return null;
            }
            return server;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After the first failure this returns false permanently, so bound skill ids are never read
     * again.
     */
    private static boolean prepareReflection() {
        if (reflectionReady) {
            return true;
        }
        if (reflectionFailed) {
            return false;
        }

        try {
            Class<?> tensuraDataComp = Class.forName("io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents");
            Field skillField = tensuraDataComp.getField("SKILL");
            skillComponentSupplier = skillField.get(null);
            supplierGetMethod = skillComponentSupplier.getClass().getMethod("get");
            itemStackGetMethod = ItemStack.class.getMethod("get", DataComponentType.class);
            reflectionReady = true;
            return true;
        } catch (Exception ignored) {
            reflectionFailed = true;
            return false;
        }
    }

    private record SpellStat(double eterna, double quanta, double arcana) {}

    /**
     * ZERO is the shared result for every early exit in bonusForSlot.
     */
    public record Stats(float eterna, float quanta, float arcana) {
        public static final Stats ZERO = new Stats(0.0f, 0.0f, 0.0f);
    }
}
