// Stand-in for Nightmare Utils' skill transfer: the skills each living entity has learned, keyed by skill id.
package dev.gartetec.nightmareutils.integration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ReflectiveManascoreSkillTransfer {
    private static final Map<LivingEntity, Map<ResourceLocation, Long>> LEARNED = new WeakHashMap<>();

    private ReflectiveManascoreSkillTransfer() {}

    // Learns the skill, remembering the game time it was learned at; false when already known.
    public static boolean learnSkillById(LivingEntity entity, ResourceLocation skillId) {
        return learnedSkillInstances(entity).putIfAbsent(skillId, entity.level().getGameTime()) == null;
    }

    public static Map<ResourceLocation, Long> learnedSkillInstances(LivingEntity entity) {
        return LEARNED.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }
}
