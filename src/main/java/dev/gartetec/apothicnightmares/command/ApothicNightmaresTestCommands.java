/*
 * Registers an operator-only /apothicnightmares_test command tree for checking the mod's gates
 * from inside the game. Each subcommand reads the current config singleton, entity persistent data
 * or reflected values. It prints a one-line result to the caller through reply. The lootpinata
 * mark and clear subcommands write or remove the apoth.no_pinata tag on an entity. The world_tier
 * helpers reach optional classes only through reflection and fall back to zero when those classes
 * are absent.
 */
package dev.gartetec.apothicnightmares.command;

import com.mojang.brigadier.CommandDispatcher;

import dev.gartetec.apothicnightmares.compat.EndersurgeCompat;
import dev.gartetec.apothicnightmares.compat.tensura.EnchantIdExtractor;
import dev.gartetec.apothicnightmares.compat.tensura.ReflectiveTensuraEp;
import dev.gartetec.apothicnightmares.compat.tensura.TensuraEngravementRules;
import dev.gartetec.apothicnightmares.config.ApothicBossSkillConfig;
import dev.gartetec.apothicnightmares.config.ApothicBossSpawnConfig;
import dev.gartetec.apothicnightmares.config.CurseGuardConfig;
import dev.gartetec.apothicnightmares.config.EngravementExclusionConfig;
import dev.gartetec.apothicnightmares.config.SpawnGateConfig;
import dev.gartetec.apothicnightmares.config.WorldTierTensuraConfig;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ApothicNightmaresTestCommands {
    /**
     * Persistent-data key shared by the lootpinata mark, clear and state subcommands. The reply
     * strings spell the key out as separate text, so renaming it means editing those strings too.
     */
    private static final String NO_PINATA_TAG = "apoth.no_pinata";

    private ApothicNightmaresTestCommands() {}

    /**
     * Game-bus listener registered in ModLifecycle. Command registration fires each time the
     * dispatcher is rebuilt, such as at server start or on /reload.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // requires(hasPermission(2)) hides the whole tree from any source below permission level
        // 2. Each executes lambda returns 1 on success and 0 when the target or source is the
        // wrong kind, and that number is the command's result value.
        dispatcher.register(Commands.literal("apothicnightmares_test")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("endersurge")
                .then(Commands.literal("check")
                    .then(Commands.argument("enchantment", ResourceLocationArgument.id())
                        .executes(ctx -> {
                            // ResourceLocationArgument parses a namespace:path id. A bare path
                            // gets the minecraft namespace, so "foo" is checked as minecraft:foo.
                            ResourceLocation id = ResourceLocationArgument.getId(ctx, "enchantment");
                            boolean excluded = EndersurgeCompat.isEndersurgeExcluded(id);
                            reply(ctx.getSource(), "Endersurge excluded for " + id + " = " + excluded);
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("lootpinata")
                    .then(Commands.literal("mark")
                    .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            Entity target = EntityArgument.getEntity(ctx, "target");
                            // The flag is stored as a boolean in the entity's persistent NBT, so
                            // it is saved and loaded with that entity.
                            target.getPersistentData().putBoolean(NO_PINATA_TAG, true);
                            reply(ctx.getSource(), "Set apoth.no_pinata on " + target.getName().getString());
                            return 1;
                        })
                    )
                )
                .then(Commands.literal("clear")
                    .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            Entity target = EntityArgument.getEntity(ctx, "target");
                            // The key is removed outright rather than set to false. getBoolean
                            // reads a missing key as false, so state reports false after either
                            // one.
                            target.getPersistentData().remove(NO_PINATA_TAG);
                            reply(ctx.getSource(), "Cleared apoth.no_pinata on " + target.getName().getString());
                            return 1;
                        })
                    )
                )
                .then(Commands.literal("state")
                    .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            Entity target = EntityArgument.getEntity(ctx, "target");
                            // getBoolean returns false for an absent key, so an entity that was
                            // never marked reports false.
                            boolean state = target.getPersistentData().getBoolean(NO_PINATA_TAG);
                            reply(ctx.getSource(), target.getName().getString() + " apoth.no_pinata=" + state);
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("spawn_gate")
                .then(Commands.literal("eval")
                    .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            Entity e = EntityArgument.getEntity(ctx, "target");
                            // Only living entities are given an EP value. For any other entity the
                            // command returns 0 without reading the config.
                            if (!(e instanceof LivingEntity living)) {
                                reply(ctx.getSource(), "Target is not a LivingEntity.");
                                return 0;
                            }
                            SpawnGateConfig cfg = SpawnGateConfig.get();
                            double ep = ReflectiveTensuraEp.effectiveEp(living);
                            // spawnerLike is fixed at true, so the report always describes a
                            // spawner-origin spawn. The target's real spawn reason is not known at
                            // this point.
                            boolean spawnerLike = true;
                            // The spawn is blocked only when the toggle is on and EP is strictly
                            // above the threshold. For example, with a threshold of 1000, an EP of
                            // 1000 gives false and an EP of 1000.5 gives true.
                            boolean blocked = cfg.blockHighEpSpawnerSpawns && spawnerLike && ep > cfg.highEpThreshold;
                            reply(ctx.getSource(), "spawn_gate eval: ep=" + ep
                                + ", threshold=" + cfg.highEpThreshold
                                + ", lootPinataThreshold=" + cfg.highEpLootPinataThreshold
                                + ", blockHighEpSpawnerSpawns=" + cfg.blockHighEpSpawnerSpawns
                                + ", applyToAnySpawnerType=" + cfg.applyToAnySpawnerType
                                + ", wouldBlockSpawnerSpawn=" + blocked);
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("curse_guard")
                .then(Commands.literal("held")
                    .executes(ctx -> {
                        // getEntity is null for console and command-block sources. Those fail the
                        // instanceof check and get the player-only reply.
                        Entity source = ctx.getSource().getEntity();
                        if (!(source instanceof ServerPlayer player)) {
                            reply(ctx.getSource(), "Run as a player.");
                            return 0;
                        }
                        ItemStack held = player.getMainHandItem();
                        // Only the main-hand stack is checked. Off-hand and armor items are
                        // ignored.
                        boolean has = hasProtectedCurse(held, CurseGuardConfig.get());
                        reply(ctx.getSource(), "held item protected curse=" + has + ", item=" + held.getItem());
                        return 1;
                    })
                )
            )
            .then(Commands.literal("boss_skills")
                .then(Commands.literal("eval")
                    .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            Entity e = EntityArgument.getEntity(ctx, "target");
                            if (!(e instanceof Mob mob)) {
                                reply(ctx.getSource(), "Target is not a Mob.");
                                return 0;
                            }
                            ApothicBossSkillConfig cfg = ApothicBossSkillConfig.get();
                            // The boss and miniboss values test only whether the key is present.
                            // The three nightmare flags use getBoolean, so a flag stored as false
                            // prints the same as an absent flag.
                            boolean boss = mob.getPersistentData().contains("apoth.boss");
                            boolean miniboss = mob.getPersistentData().contains("apoth.miniboss");
                            boolean rolled = mob.getPersistentData().getBoolean("apothicnightmares.boss_skill_rolled");
                            boolean enabled = mob.getPersistentData().getBoolean("apothicnightmares.boss_skill_enabled");
                            boolean assigned = mob.getPersistentData().getBoolean("apothicnightmares.greater_spirit_assigned");
                            ApothicBossSpawnConfig spawnCfg = ApothicBossSpawnConfig.get();
                            // The denied skill lists are reported by size only, not by their
                            // contents.
                            reply(ctx.getSource(),
                                "boss_skills eval: apoth.boss=" + boss +
                                    ", apoth.miniboss=" + miniboss +
                                    ", chancePerBoss=" + cfg.chancePerBoss +
                                    ", otherworlderBossChance=" + spawnCfg.otherworlderBossChance +
                                    ", charybdisBossChance=" + spawnCfg.charybdisBossChance +
                                    ", deniedSkillTypes=" + cfg.deniedSkillTypes.size() +
                                    ", deniedSkillIds=" + cfg.deniedSkillIds.size() +
                                    ", rolled=" + rolled +
                                    ", enabled=" + enabled +
                                    ", greaterSpiritAssigned=" + assigned);
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("world_tier")
                .then(Commands.literal("eval")
                    .then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> {
                            Entity e = EntityArgument.getEntity(ctx, "target");
                            if (!(e instanceof LivingEntity living)) {
                                reply(ctx.getSource(), "Target is not a LivingEntity.");
                                return 0;
                            }
                            WorldTierTensuraConfig cfg = WorldTierTensuraConfig.get();
                            // Picks the player in the same level with the smallest squared
                            // distance. When there is no server or no player in that level,
                            // nearest is null and every value derived from a player falls back to
                            // zero.
                            ServerPlayer nearest = living.level().getServer() == null ? null :
                                living.level().getServer().getPlayerList().getPlayers().stream()
                                    .filter(p -> p.level() == living.level())
                                    .min((a, b) -> Double.compare(a.distanceToSqr(living), b.distanceToSqr(living)))
                                    .orElse(null);
                            // effectiveTier scales the ordinal by the multiplier: ordinal 3 with a
                            // multiplier of 0.5 gives 1.5. The two flags below compare the raw
                            // ordinal, not the scaled value.
                            int tierOrdinal = nearest == null ? 0 : reflectWorldTierOrdinal(nearest);
                            double effectiveTier = tierOrdinal * cfg.effectivenessMultiplier;
                            boolean magiculeRich = tierOrdinal >= cfg.magiculeRichTierOrdinal;
                            boolean primordialReawakening = tierOrdinal >= cfg.primordialReawakeningTierOrdinal;
                            double ep = nearest == null ? 0d : ReflectiveTensuraEp.effectiveEp(nearest);
                            int ultimateCount = nearest == null ? 0 : reflectUltimateSkillCount(nearest);
                            // The genesis band needs the awakened band, its own EP threshold and
                            // the ultimate-skill count. For example, with an awakening threshold
                            // of 1000, a genesis threshold of 5000 and 2 required skills, EP 6000
                            // with 1 ultimate skill gives awakened true and genesis false.
                            boolean awakenedBand = cfg.awakeningBandsEnabled && ep >= cfg.awakeningEpThreshold;
                            boolean genesisBand = awakenedBand
                                && ep >= cfg.genesisEpThreshold
                                && ultimateCount >= cfg.genesisRequiredUltimateSkills;
                            reply(ctx.getSource(),
                                "world_tier eval: nearestPlayer=" + (nearest == null ? "none" : nearest.getName().getString()) +
                                    ", tierOrdinal=" + tierOrdinal +
                                    ", effectiveTier=" + effectiveTier +
                                    ", magiculeRich=" + magiculeRich +
                                    ", primordialReawakening=" + primordialReawakening +
                                    ", awakenedBand=" + awakenedBand +
                                    ", genesisBand=" + genesisBand +
                                    ", playerEp=" + ep +
                                    ", ultimateSkillCount=" + ultimateCount +
                                    ", healthPerTier=" + cfg.healthPerTier +
                                    ", attackPerTier=" + cfg.attackPerTier +
                                    ", speedPerTier=" + cfg.speedPerTier);
                            return 1;
                        })
                    )
                )
            )
            .then(Commands.literal("help")
                .executes(ctx -> {
                    reply(ctx.getSource(), "/apothicnightmares_test endersurge check <modid:path>");
                    reply(ctx.getSource(), "/apothicnightmares_test lootpinata mark|clear|state <target>");
                    reply(ctx.getSource(), "/apothicnightmares_test spawn_gate eval <target>");
                    reply(ctx.getSource(), "/apothicnightmares_test curse_guard held");
                    reply(ctx.getSource(), "/apothicnightmares_test boss_skills eval <target>");
                    reply(ctx.getSource(), "/apothicnightmares_test world_tier eval <target>");
                    return 1;
                })
            )
        );
    }

    /**
     * Returns true at the first enchantment id that is either listed by its exact string in
     * manualProtectedIds, or is curse-like and also looks like an engravement. A manually listed
     * id skips the engravement check. Null and empty stacks are never protected.
     */
    private static boolean hasProtectedCurse(ItemStack stack, CurseGuardConfig cfg) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        for (ResourceLocation id : EnchantIdExtractor.allEnchantmentIds(stack)) {
            // Keyword matching looks only at the path, not the namespace. For example,
            // mymod:curse_of_x matches, while curse:binding does not match on a keyword.
            String path = id.getPath().toLowerCase();
            boolean manual = cfg.manualProtectedIds.contains(id.toString());
            boolean curseEngravement = (path.contains("curse")
                || path.contains("enervation")
                || path.contains("lethargy")
                || path.contains("sealing")
                || path.contains("stagnation")
                || path.contains("ruination")
                || TensuraEngravementRules.isProtectedCurse(id))
                && EngravementExclusionConfig.looksLikeEngravement(id);
            if (manual || curseEngravement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the static getTier(Player) of the tier class by reflection, so this mod does not need
     * to link against it. Any failure returns 0, whether the class or method is missing, the call
     * throws, or the result is not an enum. The caller treats 0 the same as having no nearest
     * player.
     */
    public static int reflectWorldTierOrdinal(ServerPlayer player) {
        try {
            Class<?> worldTierCls = Class.forName("dev.shadowsoffire.apotheosis.tiers.WorldTier");
            Method getTier = worldTierCls.getMethod("getTier", Player.class);
            Object tier = getTier.invoke(null, player);
            if (!(tier instanceof Enum<?> e)) {
                return 0;
            }
            return Math.max(0, e.ordinal());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Calls learnedSkillInstances(LivingEntity) by reflection and counts the map keys whose string
     * form contains "ultimate", ignoring case. For example, keys a:ultimate_x, b:fire and
     * c:Ultimate_y give 2. A failure or a non-map result gives 0.
     */
    public static int reflectUltimateSkillCount(ServerPlayer player) {
        try {
            Class<?> transferCls = Class.forName("dev.gartetec.nightmareutils.integration.ReflectiveManascoreSkillTransfer");
            Method learned = transferCls.getMethod("learnedSkillInstances", LivingEntity.class);
            Object out = learned.invoke(null, player);
            if (!(out instanceof Map<?, ?> map)) {
                return 0;
            }
            int count = 0;
            for (Object key : map.keySet()) {
                String id = String.valueOf(key).toLowerCase();
                if (id.contains("ultimate")) {
                    count++;
                }
            }
            return count;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void reply(CommandSourceStack src, String text) {
        // With false as the second argument, the message goes only to the command source and is
        // not broadcast to other operators. The supplier builds the text component only when the
        // message is sent.
        src.sendSuccess(() -> Component.literal(text), false);
    }
}
