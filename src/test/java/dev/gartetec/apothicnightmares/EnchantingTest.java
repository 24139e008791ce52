/*
 * Exercises two enchanting hooks. The first posts GetEnchantmentLevelEvent for a sword socketed
 * with an end gem and carrying the kanabo engravement, then reads which levels the handlers
 * rewrote. The second fills a chiseled bookshelf and calls the bookshelf mixin's four stat
 * handlers by reflection. Each handler starts from 1, so the difference is what the tomes added.
 * The stat config fixes each stat's min and max to a single value, so a tome's amount is
 * deterministic and only the stat it feeds varies.
 */
package dev.gartetec.apothicnightmares;

import static org.junit.jupiter.api.Assertions.*;

import dev.gartetec.apothicnightmares.config.TomeBookshelfStatConfig;
import dev.gartetec.apothicnightmares.mixin.EnchantingStatRegistryChiseledBookshelfMixin;
import dev.shadowsoffire.apotheosis.socket.SocketHelper;
import dev.shadowsoffire.apotheosis.socket.gem.Gem;
import dev.shadowsoffire.apotheosis.socket.gem.GemInstance;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class EnchantingTest {
    @BeforeEach
    void reset() {
        Harness.reset();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(Harness.SERVER));
        Harness.config("tome_bookshelf_stats.json", """
                {"eternaMin":1,"eternaMax":1,"quantaMin":2,"quantaMax":2,"arcanaMin":4,"arcanaMax":4}""");
        // Loading explicitly after writing the file makes these fixed ranges the ones in force,
        // whatever server start loaded.
        TomeBookshelfStatConfig.loadOrCreate();
    }

    private static final String KANABO = "apothicnightmares:kanabo_imprisonment";

    /** Kanabo (1 on the stack) and sharpness after the event raised both to 3. */
    private static List<Integer> levels(String gem, boolean targeted) {
        var stack = Harness.stack("minecraft:diamond_sword", KANABO);
        // The gem id is apotheosis:the_end/ plus the given name; the rule reacts only to
        // endersurge.
        SocketHelper.setGems(stack, List.of(new GemInstance(new Gem(ResourceLocation.parse("apotheosis:the_end/" + gem)))));
        var k = Harness.enchantment(KANABO);
        var sh = Harness.enchantment("minecraft:sharpness");
        var levels = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        levels.set(k, 3);
        levels.set(sh, 3);
        // A null target means the event covers every enchantment rather than kanabo alone.
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(stack, levels, targeted ? k : null));
        return List.of(levels.getLevel(k), levels.getLevel(sh));
    }

    @Test
    void endersurgeKeepsStoredLevel() {
        // Kanabo drops back to its stored level 1 while sharpness keeps the raised 3.
        assertEquals(List.of(1, 3), levels("endersurge", true));
    }

    @Test
    void endersurgeSparesOthers() {
        assertEquals(List.of(1, 3), levels("endersurge", false));
        // Endersurge restores kanabo with or without a target, while another gem changes nothing.
        assertEquals(List.of(3, 3), levels("other", false));
    }

    private static String stats(Block block, int x, String... items) throws Exception {
        var pos = new BlockPos(x, 70, 0);
        var shelf = new ChiseledBookShelfBlockEntity(pos);
        // items alternates item id and skill id; each pair fills the next shelf slot, with the
        // skill id stored in the SKILL component.
        for (int i = 0; i < items.length; i += 2) {
            var stack = Harness.stack(items[i]);
            stack.set(TensuraDataComponents.SKILL.get(), ResourceLocation.tryParse(items[i + 1]));
            shelf.setItem(i / 2, stack);
        }
        Harness.LEVEL.setBlockEntity(shelf);
        float[] out = new float[4];
        String[] names = {"Eterna", "MaxEterna", "Quanta", "Arcana"};
        for (int i = 0; i < 4; i++) {
            var m = EnchantingStatRegistryChiseledBookshelfMixin.class.getDeclaredMethod("apothicnightmares$addTome" + names[i],
                    BlockState.class, LevelReader.class, BlockPos.class, CallbackInfoReturnable.class);
            m.setAccessible(true);
            // Every handler starts from 1.0, and out keeps only what it added.
            var cir = new CallbackInfoReturnable<Float>(names[i], true, 1.0F);
            m.invoke(null, block.defaultBlockState(), Harness.LEVEL, pos, cir);
            out[i] = cir.getReturnValueF() - 1.0F;
        }
        return Arrays.toString(out);
    }

    private static final String[] SKILLS = {"tensura:fire_ball", "tensura:wind_blade", "tensura:stone_shot", "tensura:degenerate"};

    @Test
    void boundTomeAddsOneStat() throws Exception {
        for (String skill : SKILLS) {
            String s = stats(Blocks.CHISELED_BOOKSHELF, 900, "tensura:magic_tome", skill);
            // With fixed ranges a bound tome adds either eterna and max eterna 1 each, quanta 2 or
            // arcana 4, and never more than one of these.
            assertTrue(List.of("[1.0, 1.0, 0.0, 0.0]", "[0.0, 0.0, 2.0, 0.0]", "[0.0, 0.0, 0.0, 4.0]").contains(s), s);
        }
    }

    @Test
    void onlyBoundTomesCount() throws Exception {
        String t = "tensura:magic_tome", skill = SKILLS[0];
        // Of these five slots only two count, so the totals are exactly double a single tome's.
        String s = stats(Blocks.CHISELED_BOOKSHELF, 901, t, skill, "tensura:battlewill_manual", skill, t, null,
                "tensura:book", skill, "othermod:magic_tome", skill);
        assertTrue(List.of("[2.0, 2.0, 0.0, 0.0]", "[0.0, 0.0, 4.0, 0.0]", "[0.0, 0.0, 0.0, 8.0]").contains(s), s);
        for (String sk : SKILLS) {
            // On any block other than the chiseled bookshelf the handlers add nothing.
            assertEquals("[0.0, 0.0, 0.0, 0.0]", stats(Blocks.AIR, 902, t, sk));
        }
    }
}
