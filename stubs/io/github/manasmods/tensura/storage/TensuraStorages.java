// Stand-in for Tensura's storages: each living entity's existence storage, which holds its magicule.
package io.github.manasmods.tensura.storage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class TensuraStorages {
    private static final Map<LivingEntity, Existence> EXISTENCE = new WeakHashMap<>();

    private TensuraStorages() {}

    public static Existence getExistenceFrom(LivingEntity entity) {
        return EXISTENCE.computeIfAbsent(entity, e -> new Existence());
    }

    public static final class Existence {
        private double magicule;

        public double getMagicule() {
            return magicule;
        }

        public void setMagicule(double magicule) {
            this.magicule = magicule;
        }
    }
}
