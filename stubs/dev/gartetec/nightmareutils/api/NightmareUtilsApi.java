// Stand-in for Nightmare Utils' API: keeps each autocaster registration it is given.
package dev.gartetec.nightmareutils.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class NightmareUtilsApi {
    public static final List<Autocaster> AUTOCASTERS = new CopyOnWriteArrayList<>();

    private NightmareUtilsApi() {}

    public static void registerReflectiveManascoreAutocaster(Predicate<Mob> mobSelector, Predicate<LivingEntity> ownerFilter,
            Predicate<ResourceLocation> skillFilter, RandomGenerator random, double rangeSqr, ResourceLocation id, int cooldownTicks) {
        AUTOCASTERS.add(new Autocaster(mobSelector, ownerFilter, skillFilter, random, rangeSqr, id, cooldownTicks));
    }

    public record Autocaster(Predicate<Mob> mobSelector, Predicate<LivingEntity> ownerFilter, Predicate<ResourceLocation> skillFilter,
            RandomGenerator random, double rangeSqr, ResourceLocation id, int cooldownTicks) {}
}
