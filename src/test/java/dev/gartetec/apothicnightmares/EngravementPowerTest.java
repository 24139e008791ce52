/*
 * Checks the item engravements by posting the NeoForge events their handlers listen to: incoming
 * damage, entity ticks, block breaks and entity additions. Each test equips a mob or the player
 * with a stack built by Harness.stack with engravement ids. It then drives game time, velocity or
 * stored magicule and reads the outcome off the world, the entity or the stack. Several cases
 * first run without an optional registry entry to see the fallback, then register it midway to see
 * the full effect. New entities are found by diffing the level's entity list around an action.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gartetec.apothicnightmares.compat.tensura.EnchantIdExtractor;
import io.github.manasmods.tensura.entity.projectile.KunaiProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EngravementPowerTest {
    private static final String KANABO = "apothicnightmares:kanabo_imprisonment";
    private static final String KUNAI = "apothicnightmares:kunai_multishot";
    private static final String SPATIAL = "apothicnightmares:spatial_bow";
    private static final String SICKLE = "apothicnightmares:sickle_hipokte_reaping";

    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * Posts 4 damage with the given direct and causing entities and returns the amount left after
     * the handlers.
     */
    private static float hit(LivingEntity target, Entity direct, Entity attacker) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, new DamageSource(direct, attacker), 4.0F)).getAmount();
    }

    /**
     * Only the event is posted and the entity's own tick does not run, so any movement seen comes
     * from the handlers.
     */
    private static void tick(Entity entity) {
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    /**
     * Returns the entities added while action runs, relying on the level keeping them in insertion
     * order.
     */
    private static List<Entity> spawnedBy(Runnable action) {
        List<Entity> all = new ArrayList<>();
        Harness.LEVEL.getAllEntities().forEach(all::add);
        int before = all.size();
        action.run();
        all.clear();
        Harness.LEVEL.getAllEntities().forEach(all::add);
        return all.subList(before, all.size());
    }

    private static List<String> ids(ItemStack stack) {
        return EnchantIdExtractor.allEnchantmentIds(stack).stream().map(Object::toString).toList();
    }

    @Test
    void kanaboImprisonsThenWaitsOutItsCooldown() {
        Mob attacker = Harness.mob("minecraft:zombie");
        attacker.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("tensura:kanabo", KANABO));
        // The cooldown is measured in game time, so the clock is set before the first hit.
        Harness.LEVEL.setGameTime(1000);
        Mob first = Harness.mob("minecraft:zombie");
        hit(first, attacker, attacker);
        MobEffectInstance slowness = first.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // With the imprisonment effect not yet registered, the hit falls back to Slowness V for 20
        // ticks.
        assertEquals(4, slowness.getAmplifier(), "fallback: Slowness V");
        assertEquals(20, slowness.getDuration());

        Holder<MobEffect> imprisonment = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(Registry.register(BuiltInRegistries.MOB_EFFECT,
                ResourceLocation.parse("tensura:infinite_imprisonment"), new MobEffect()));
        Mob second = Harness.mob("minecraft:zombie");
        // 99 ticks after the first hit the cooldown still holds, even on a different victim, so it
        // does not belong to the target.
        Harness.LEVEL.setGameTime(1099);
        hit(second, attacker, attacker);
        assertNull(second.getEffect(imprisonment), "cooling down");
        // At 100 ticks the cooldown has run out and the now-registered effect is applied at
        // amplifier 0.
        Harness.LEVEL.setGameTime(1100);
        hit(second, attacker, attacker);
        assertEquals(0, second.getEffect(imprisonment).getAmplifier());
    }

    @Test
    void spatialBowArrowsHitHarderAndWarpTheirOwner() throws Exception {
        Holder<Attribute> warpShot = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(Registry.register(BuiltInRegistries.ATTRIBUTE,
                ResourceLocation.parse("tensura:warp_shot"), new Attribute(0)));
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("minecraft:bow"));
        KunaiProjectile arrow = new KunaiProjectile(Harness.LEVEL, Harness.PLAYER, ItemStack.EMPTY, false);
        arrow.setDeltaMovement(3, 0, 4);
        Mob target = Harness.mob("minecraft:zombie");
        // With a plain bow the 4 damage is unchanged.
        assertEquals(4.0F, hit(target, arrow, Harness.PLAYER), "plain bow");
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("minecraft:stick", SPATIAL));
        // With the engravement on a stick, ticking does not move the arrow.
        tick(arrow);
        assertEquals(0.0D, arrow.getZ(), "not a bow");

        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("minecraft:bow", SPATIAL));
        // A bow with the engravement raises the 4 damage to 104.
        assertEquals(104.0F, hit(target, arrow, Harness.PLAYER));
        tick(arrow);
        tick(arrow);
        // The velocity (3, 0, 4) has length 5, giving direction (0.6, 0, 0.8); each of the two
        // ticks warps the arrow 0.85 blocks along it.
        assertEquals(2 * 0.85D * 0.6D, arrow.getX(), 1e-9);
        assertEquals(2 * 0.85D * 0.8D, arrow.getZ(), 1e-9);
        // After two warps the owner's warp-shot modifier is still +1.
        assertEquals(1.0D, Harness.PLAYER.getAttribute(warpShot)
                .getModifier(ResourceLocation.parse("apothicnightmares:spatial_bow_warp_shot")).amount(), "+1, not stacked");

        Field inGround = AbstractArrow.class.getDeclaredField("inGround");
        inGround.setAccessible(true);
        // Sets the private inGround flag; a grounded arrow is not warped again.
        inGround.setBoolean(arrow, true);
        tick(arrow);
        assertEquals(2 * 0.85D * 0.8D, arrow.getZ(), 1e-9, "stuck in a block: not warped");
    }

    @Test
    void kunaiMultishotAddsWeakerClonesOnlyOnce() {
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("tensura:kunai", KUNAI));
        KunaiProjectile kunai = new KunaiProjectile(Harness.LEVEL, Harness.PLAYER, ItemStack.EMPTY, true);
        kunai.setDeltaMovement(1, 0, 0);
        kunai.setBaseDamage(10);
        List<Entity> added = spawnedBy(() -> Harness.LEVEL.addFreshEntity(kunai));
        // Adding the kunai yields it plus two clones, and the clones are not cloned in turn.
        assertEquals(3, added.size(), "2 clones, not cloned again");
        added.remove(kunai);
        for (Entity clone : added) {
            assertEquals(AbstractArrow.Pickup.DISALLOWED, ((AbstractArrow) clone).pickup);
            // Clones cannot be picked up and deal 3.5 against the original's base 10.
            assertEquals(3.5D, ((AbstractArrow) clone).getBaseDamage(), 1e-6);
        }
        // From a throw along x, the clones fan out to z +0.015 and -0.015, in that order.
        assertEquals(List.of(0.015D, -0.015D), added.stream().map(e -> e.getDeltaMovement().z).toList(), "spread");

        KunaiProjectile weak = new KunaiProjectile(Harness.LEVEL, Harness.PLAYER, ItemStack.EMPTY, true);
        weak.setBaseDamage(1);
        // From base 1 a clone still gets 0.5, the floor.
        assertEquals(0.5D, ((AbstractArrow) spawnedBy(() -> Harness.LEVEL.addFreshEntity(weak)).get(0)).getBaseDamage(), "min 0.5");
    }

    @Test
    void epFlowRepairsForMagiculeAndPartlyWhenShort() {
        ItemStack pick = Harness.stack("minecraft:iron_pickaxe", "apothicnightmares:ep_flow_repair");
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, pick);
        TensuraStorages.Existence existence = TensuraStorages.getExistenceFrom(Harness.PLAYER);
        // {damage, magicule} before a tick, then after it
        for (int[] step : new int[][] {{7, 150, 3, 70}, {3, 90, 0, 30}, {5, 50, 3, 10}, {3, 10, 3, 10}}) {
            pick.setDamageValue(step[0]);
            existence.setMagicule(step[1]);
            tick(Harness.PLAYER);
            assertEquals(step[2], pick.getDamageValue());
            assertEquals(step[3], existence.getMagicule());
        }
    }

    @Test
    void sickleReapsOnlyMatureWheatIntoHipokute() {
        BlockPos pos = new BlockPos(7, 64, 7);
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("minecraft:iron_hoe", SICKLE));
        // The engravement on a hoe does nothing.
        assertFalse(breakAt(pos, Blocks.WHEAT.getStateForAge(7)), "not a sickle");
        Harness.PLAYER.setItemSlot(EquipmentSlot.MAINHAND, Harness.stack("tensura:sickle", SICKLE));
        assertFalse(breakAt(pos, Blocks.WHEAT.getStateForAge(6)), "not mature");
        // A crop other than wheat is left to normal breaking.
        assertFalse(breakAt(pos, new CropBlock().getStateForAge(7)), "not wheat");
        // Before the hipokute items exist, the drops fall back to wheat and seeds.
        assertEquals(List.of(Items.WHEAT, Items.WHEAT_SEEDS), reap(pos), "fallback");
        // Java builds the expected list first, so these Harness.item calls make the hipokute items
        // exist before reap runs, and the drops switch to them.
        assertEquals(List.of(Harness.item("tensura:hipokute_grass"), Harness.item("tensura:hipokute_seeds")), reap(pos));
    }

    private static boolean breakAt(BlockPos pos, BlockState state) {
        Harness.LEVEL.setBlock(pos, state, 3);
        return NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(Harness.LEVEL, pos, Harness.PLAYER)).isCanceled();
    }

    private static List<Item> reap(BlockPos pos) {
        // The break must be cancelled; the handler then clears the block and spawns the drops
        // itself.
        List<Entity> drops = spawnedBy(() -> assertTrue(breakAt(pos, Blocks.WHEAT.getStateForAge(7))));
        assertEquals(Blocks.AIR, Harness.LEVEL.getBlockState(pos).getBlock());
        // The first drop is one crop item, and the second is one or two seeds.
        assertEquals(1, ((ItemEntity) drops.get(0)).getItem().getCount());
        int seeds = ((ItemEntity) drops.get(1)).getItem().getCount();
        assertTrue(seeds == 1 || seeds == 2, "1-2 seeds");
        return drops.stream().map(e -> ((ItemEntity) e).getItem().getItem()).toList();
    }

    @Test
    void restrictedEngravementsLeaveTheWrongItems() {
        Mob mob = Harness.mob("minecraft:zombie");
        ItemStack sword = Harness.stack("minecraft:iron_sword", KANABO, KUNAI, "apothicnightmares:ep_flow_repair");
        ItemStack kanabo = Harness.stack("tensura:kanabo", KANABO, KUNAI);
        mob.setItemSlot(EquipmentSlot.MAINHAND, sword);
        mob.setItemSlot(EquipmentSlot.OFFHAND, kanabo);
        // One mob tick strips engravements that do not fit the item: the sword keeps only
        // ep_flow_repair, and the kanabo keeps only the kanabo engravement.
        tick(mob);
        assertEquals(List.of("apothicnightmares:ep_flow_repair"), ids(sword), "others stay");
        assertEquals(List.of(KANABO), ids(kanabo));

        ItemStack kunai = Harness.stack("tensura:kunai", KANABO, KUNAI);
        Harness.PLAYER.getInventory().items.set(3, kunai);
        // Stacks in the main inventory are checked on a player tick too; the slot is emptied
        // afterwards and the stack is read on its own.
        tick(Harness.PLAYER);
        Harness.PLAYER.getInventory().items.set(3, ItemStack.EMPTY);
        assertEquals(List.of(KUNAI), ids(kunai), "inventory");
    }
}
