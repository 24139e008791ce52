/*
 * Checks two things: how a high-EP death keeps the festive pinata marking from happening, and how
 * the rarity map codec fills god and genesis grade entries from the mythic one. The first test
 * goes through the event bus. The other two call private static mixin handlers by reflection with
 * hand-built callback objects, so no mixin has to be applied. Every case starts from defaults,
 * where 5000 EP is the pinata threshold.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.serialization.Codec;

import dev.gartetec.apothicnightmares.mixin.FestiveAffixMixin;
import dev.gartetec.apothicnightmares.mixin.LootRarityMapCodecMixin;
import dev.shadowsoffire.apotheosis.loot.LootRarity;
import dev.shadowsoffire.apotheosis.loot.RarityRegistry;
import dev.shadowsoffire.placebo.util.StepFunction;
import io.github.hvnbael.legacytensura.capability.ep.TensuraEPCapability;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class LootTest {
    @BeforeEach
    void reset() {
        Harness.reset();
    }

    /**
     * A zombie at the origin with only its current EP set.
     */
    static Mob mob(double ep) {
        Mob mob = Harness.mob("minecraft:zombie");
        TensuraEPCapability.setEP(mob, ep);
        return mob;
    }

    /**
     * Registers a new empty rarity under the id, so code that looks rarities up by id finds these
     * exact instances.
     */
    static LootRarity rarity(String id) {
        LootRarity rarity = new LootRarity();
        RarityRegistry.INSTANCE.register(ResourceLocation.parse(id), rarity);
        return rarity;
    }

    @Test
    void highEpDeathBlocksPinataUntilDrops() {
        Mob high = mob(5001);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(high));
        assertTrue(high.getPersistentData().getBoolean("apoth.no_pinata"));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(high));
        assertFalse(high.getPersistentData().contains("apoth.no_pinata"));
        Mob low = mob(5000);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(low));
        assertFalse(low.getPersistentData().contains("apoth.no_pinata"), "at the threshold");
    }

    @Test
    void festiveMarkEquipmentIsCancelledOnlyForHighEp() throws Exception {
        // The handler is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method m = FestiveAffixMixin.class.getDeclaredMethod("apothicnightmares$markEquipment", LivingDeathEvent.class, CallbackInfo.class);
        m.setAccessible(true);
        Mob high = mob(5001);
        // Built cancellable, because cancelling a non-cancellable CallbackInfo throws.
        CallbackInfo ci = new CallbackInfo("markEquipment", true);
        m.invoke(null, new LivingDeathEvent(high), ci);
        assertTrue(ci.isCancelled());
        assertTrue(high.getPersistentData().getBoolean("apoth.no_pinata"));
        Mob low = mob(5000);
        // A fresh CallbackInfo, since the first one is already cancelled and cannot be
        // uncancelled.
        ci = new CallbackInfo("markEquipment", true);
        m.invoke(null, new LivingDeathEvent(low), ci);
        assertFalse(ci.isCancelled());
        assertFalse(low.getPersistentData().contains("apoth.no_pinata"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void mapCodecAnswersGodAndGenesisWithMythicTop() throws Exception {
        LootRarity mythic = rarity("apotheosis:mythic");
        LootRarity god = rarity("apothicnightmares:god_grade");
        LootRarity genesis = rarity("apothicnightmares:genesis_grade");
        LootRarity rare = rarity("apotheosis:rare");
        // An identity codec whose decode returns its input as the map, so the test can feed plain
        // maps and read back only what the wrapper adds.
        Codec<Map<?, ?>> maps = new Codec<>() {
            public Map<?, ?> decode(Object input) {
                return (Map<?, ?>) input;
            }

            public Object encode(Map<?, ?> value) {
                return value;
            }
        };
        // The handler swaps the return value, so the wrapped codec is read back from cir after the
        // call.
        CallbackInfoReturnable<Codec> cir = new CallbackInfoReturnable<>("mapCodec", true, maps);
        Method m = LootRarityMapCodecMixin.class.getDeclaredMethod("apothicnightmares$injectMythicUpperFallback", Codec.class, CallbackInfoReturnable.class);
        m.setAccessible(true);
        m.invoke(null, maps, cir);
        Codec wrapped = cir.getReturnValue();

        // From the mythic StepFunction(1, 4, 0.5F), genesis comes back as constant 3, and god
        // keeps the value it already had. A mythic value that is not a step function is copied to
        // god as it is. With no mythic key, god is null and no genesis key is added.
        Map<?, ?> decoded = (Map<?, ?>) wrapped.decode(Map.of(mythic, new StepFunction(1, 4, 0.5F), god, "own"));
        assertEquals(StepFunction.constant(3), decoded.get(genesis));
        assertEquals("own", decoded.get(god), "an entry of its own wins");
        assertEquals("plain", ((Map<?, ?>) wrapped.decode(Map.of(mythic, "plain"))).get(god), "not a step function");
        Map<?, ?> noMythic = (Map<?, ?>) wrapped.decode(Map.of(rare, "x"));
        assertNull(noMythic.get(god));
        assertFalse(noMythic.containsKey(genesis));
    }
}
