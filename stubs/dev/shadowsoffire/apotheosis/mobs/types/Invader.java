// Stand-in for Apotheosis' Invader boss definition: its entity type, and how it turns a mob into a boss.
package dev.shadowsoffire.apotheosis.mobs.types;

import dev.shadowsoffire.apotheosis.loot.LootRarity;
import dev.shadowsoffire.apotheosis.tiers.GenContext;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class Invader {
    private final EntityType<?> entity;

    public Invader(EntityType<?> entity) {
        this.entity = entity;
    }

    public EntityType<?> entity() {
        return entity;
    }

    public void initBoss(Mob mob, GenContext ctx, LootRarity rarity) {
        mob.getPersistentData().putBoolean("apoth.boss", true);
    }
}
