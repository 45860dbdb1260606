/*
 * Registers the /mc3 command tree, which needs gamemaster permission, and turns each subcommand
 * into either a state change or a read-only report. Brigadier nodes are built bottom-up in helper
 * builders, so each argument chain ends at a node whose executes lambda reads the parsed values
 * from the context and hands them to a private handler. Most handlers gather facts from the
 * level's cube repository, layer generation manager, per-player cube sender and spawning helpers
 * into a list of strings, then pass the list to report, which sends a header and one chat line per
 * fact. The pregen, traffic, heal and profile branches delegate to CubePregenerator, Mc3Config,
 * CubeTracker and Mc3Profiler and answer with success or failure messages. Handlers here return 1
 * on success and 0 on failure, while the profile branch returns whatever Mc3Profiler returns.
 */
package dev.mc3.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.DirectSkyExposure;
import dev.mc3.profile.Mc3Profiler;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.jfr.Environment;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.gamerules.GameRules;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no mutable fields; every command reads or changes state through the level, the config and
 * the services it calls.
 */
final class Mc3Commands {
    /**
     * Band radius used when pregen band gets only a centre; 5 chunks of 16 blocks span 80 blocks,
     * the same distance as the ball default below.
     */
    private static final int DEFAULT_PREGEN_RADIUS_CHUNKS = 5;
    /**
     * Ball radius in blocks used by a bare pregen start, centred on the source's own position.
     */
    private static final int DEFAULT_PREGEN_RADIUS_BLOCKS = 80;

    /**
     * Private, so the class is used only through its static methods.
     */
    private Mc3Commands() {
    }

    /**
     * Hooks the tree into Fabric's command registration event, so the tree is added when the
     * server builds its dispatcher rather than at the time of this call.
     */
    static void init() {
        // The permission check sits on the root literal, so every subcommand below needs
        // gamemaster level, the read-only reports included. Optional arguments are modelled by
        // putting executes on both a node and its child: spawnstats without a label reports as
        // "snapshot", traffic without a boolean only reads the flag, and profile start without
        // seconds runs for 60 seconds, with an explicit value limited to 1..3600.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(
                Commands.literal("mc3")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("status")
                                .executes(command -> status(command.getSource())))
                        .then(cubeCommand())
                        .then(Commands.literal("sender")
                                .executes(command -> sender(command.getSource())))
                        .then(bandsCommand())
                        .then(Commands.literal("light")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(command -> light(command.getSource(),
                                                BlockPosArgument.getBlockPos(command, "pos")))))
                        .then(Commands.literal("spawncheck")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(command -> spawnCheck(command.getSource(),
                                                BlockPosArgument.getBlockPos(command, "pos")))))
                        .then(Commands.literal("spawnstats")
                                .executes(command -> spawnStats(command.getSource(), "snapshot"))
                                .then(Commands.argument("label", StringArgumentType.word())
                                        .executes(command -> spawnStats(command.getSource(),
                                                StringArgumentType.getString(command, "label")))))
                        .then(Commands.literal("traffic")
                                .executes(command -> traffic(command.getSource(), null))
                                .then(Commands.argument("enabled", BoolArgumentType.bool())
                                        .executes(command -> traffic(command.getSource(),
                                                BoolArgumentType.getBool(command, "enabled")))))
                        .then(Commands.literal("heal")
                                .executes(command -> heal(command.getSource())))
                        .then(pregenCommand())
                        .then(Commands.literal("profile")
                                .then(Commands.literal("start")
                                        .executes(command -> profileStart(command.getSource(), 60))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                                .executes(command -> profileStart(command.getSource(),
                                                        IntegerArgumentType.getInteger(command, "seconds")))))
                                .then(Commands.literal("stop")
                                        .executes(command -> profileStop(command.getSource())))
                                .then(Commands.literal("status")
                                        .executes(command -> profileStatus(command.getSource())))))
        );
    }

    /**
     * Arguments are built leaf first, and only z carries executes, so /mc3 cube runs only when all
     * three coordinates are given. Each coordinate must lie within
     * CubePos.MIN_COORDINATE..MAX_COORDINATE, or Brigadier rejects it before cube is called.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cubeCommand() {
        var z = Commands.argument("z", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .executes(command -> cube(command.getSource(), CubePos.of(
                        IntegerArgumentType.getInteger(command, "x"),
                        IntegerArgumentType.getInteger(command, "y"),
                        IntegerArgumentType.getInteger(command, "z"))));
        var y = Commands.argument("y", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .then(z);
        var x = Commands.argument("x", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .then(y);
        return Commands.literal("cube").then(x);
    }

    /**
     * Exposed as /mc3 worldgen. With no arguments it reports the generation manager's summary, and
     * with chunkX chunkZ it reports that one column's layers. Both chunk coordinates are bounded
     * by the cube coordinate limits, and a lone chunkX has no executes, so it is rejected as
     * incomplete.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> bandsCommand() {
        var z = Commands.argument("chunkZ", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .executes(command -> bands(command.getSource(), new ChunkPos(
                        IntegerArgumentType.getInteger(command, "chunkX"),
                        IntegerArgumentType.getInteger(command, "chunkZ"))));
        var x = Commands.argument("chunkX", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .then(z);
        return Commands.literal("worldgen")
                .executes(command -> bands(command.getSource(), null))
                .then(x);
    }

    /**
     * Builds /mc3 pregen with four branches: start (a ball measured in blocks), band (chunk
     * columns between two cube Y bounds), status and stop. Each builder below is created before
     * its parent and attached with then, because a Brigadier node must exist before it can be
     * added as a child.
     */
    static LiteralArgumentBuilder<CommandSourceStack> pregenCommand() {
        var bandMaxCubeY = Commands.argument("maxCubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .executes(command -> pregenStartBand(command.getSource(),
                        centreChunkX(command), centreChunkZ(command),
                        IntegerArgumentType.getInteger(command, "radiusChunks"),
                        IntegerArgumentType.getInteger(command, "minCubeY"),
                        IntegerArgumentType.getInteger(command, "maxCubeY")));
        // A minCubeY with no maxCubeY has no executes, so a lower bound alone is an incomplete
        // command; the full form is band <centre> <radiusChunks> <minCubeY> <maxCubeY>.
        var bandMinCubeY = Commands.argument("minCubeY", IntegerArgumentType.integer(CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE))
                .then(bandMaxCubeY);
        // With only a radius, the band covers the whole cube coordinate range,
        // MIN_COORDINATE..MAX_COORDINATE. The radius is accepted from 0 up to
        // PregenPlan.MAX_RADIUS_CHUNKS.
        var bandRadius = Commands.argument("radiusChunks", IntegerArgumentType.integer(0, PregenPlan.MAX_RADIUS_CHUNKS))
                .executes(command -> pregenStartBand(command.getSource(),
                        centreChunkX(command), centreChunkZ(command),
                        IntegerArgumentType.getInteger(command, "radiusChunks"),
                        CubePos.MIN_COORDINATE,
                        CubePos.MAX_COORDINATE))
                .then(bandMinCubeY);
        // A centre alone uses the 5-chunk default radius and the full vertical range. The centre
        // block is turned into chunk coordinates by centreChunkX and centreChunkZ.
        var bandCentre = Commands.argument("centre", BlockPosArgument.blockPos())
                .executes(command -> pregenStartBand(command.getSource(),
                        centreChunkX(command), centreChunkZ(command),
                        DEFAULT_PREGEN_RADIUS_CHUNKS,
                        CubePos.MIN_COORDINATE,
                        CubePos.MAX_COORDINATE))
                .then(bandRadius);
        var band = Commands.literal("band").then(bandCentre);
        // Reached as start <radiusBlocks> <centre>. The radius comes from the node parsed before
        // this one, and the ball is centred on the given block instead of on the source's
        // position.
        var ballCentreRadius = Commands.argument("centre", BlockPosArgument.blockPos())
                .executes(command -> pregenStartBall(command.getSource(),
                        BlockPosArgument.getBlockPos(command, "centre"),
                        IntegerArgumentType.getInteger(command, "radiusBlocks")))
                .then(Commands.argument("radiusBlocks", IntegerArgumentType.integer(0, PregenPlan.MAX_RADIUS_BLOCKS))
                        .executes(command -> pregenStartBall(command.getSource(),
                                BlockPosArgument.getBlockPos(command, "centre"),
                                IntegerArgumentType.getInteger(command, "radiusBlocks"))));
        // start <radiusBlocks> centres the ball on the block that contains the source's exact
        // position. BlockPos.containing floors each coordinate, so x = -0.5 becomes block -1.
        var ballRadius = Commands.argument("radiusBlocks", IntegerArgumentType.integer(0, PregenPlan.MAX_RADIUS_BLOCKS))
                .executes(command -> pregenStartBall(command.getSource(),
                        BlockPos.containing(command.getSource().getPosition()),
                        IntegerArgumentType.getInteger(command, "radiusBlocks")))
                .then(ballCentreRadius);
        // start with no arguments pregenerates an 80-block ball around the source. status wraps
        // CubePregenerator's single status string in a list so it shares report's output format.
        return Commands.literal("pregen")
                .then(Commands.literal("start")
                        .executes(command -> pregenStartBall(command.getSource(),
                                BlockPos.containing(command.getSource().getPosition()),
                                DEFAULT_PREGEN_RADIUS_BLOCKS))
                        .then(ballRadius))
                .then(band)
                .then(Commands.literal("status")
                        .executes(command -> report(command.getSource(),
                                "MC3-PREGEN-STATUS",
                                List.of(CubePregenerator.status(command.getSource().getLevel())))))
                .then(Commands.literal("stop")
                        .executes(command -> {
                            var source = command.getSource();
                            // stop returning false means no task exists in this level, which
                            // becomes a failure message and result 0.
                            if (!CubePregenerator.stop(source.getLevel())) {
                                source.sendFailure(Component.literal("No pregeneration task is running in this level"));
                                return 0;
                            }
                            // The true flag also notifies other operators, as the start messages
                            // do. report sends with false, so diagnostics reach only the caller.
                            source.sendSuccess(() -> Component.literal("Pregeneration stopped; retention and band demand released"), true);
                            return 1;
                        }));
    }

    /**
     * startBall returns null on success and an error message otherwise. The message is shown as it
     * is and the command yields 0, so nothing is announced when the task was not accepted.
     */
    private static int pregenStartBall(CommandSourceStack source, BlockPos centre, int radiusBlocks) {
        var error = CubePregenerator.startBall(source.getLevel(), centre.getX(), centre.getY(), centre.getZ(), radiusBlocks);
        if (error != null) {
            source.sendFailure(Component.literal(error));
            return 0;
        }
        // Locale.ROOT keeps number formatting independent of the server's default locale; the
        // other String.format calls in this class use it for the same reason.
        source.sendSuccess(() -> Component.literal(String.format(
                        Locale.ROOT,
                        "Pregenerating a %d-block ball around %d %d %d",
                        radiusBlocks, centre.getX(), centre.getY(), centre.getZ())),
                true);
        return 1;
    }

    /**
     * Same contract as pregenStartBall: a non-null string from startBand is the failure text. The
     * centre arrives already in chunk coordinates and the vertical bounds are cube Y values, and
     * all of them are echoed in the success message.
     */
    private static int pregenStartBand(
            CommandSourceStack source,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks,
            int minCubeY,
            int maxCubeY
    ) {
        var error = CubePregenerator.startBand(
                source.getLevel(),
                centerChunkX,
                centerChunkZ,
                radiusChunks,
                minCubeY,
                maxCubeY
        );
        if (error != null) {
            source.sendFailure(Component.literal(error));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(String.format(
                        Locale.ROOT,
                        "Pregenerating band columns within %d chunks of (%d, %d), cubes %d..%d",
                        radiusChunks,
                        centerChunkX,
                        centerChunkZ,
                        minCubeY,
                        maxCubeY
                )),
                true);
        return 1;
    }

    /**
     * Converts the centre block's X to a chunk X with an arithmetic shift by four bits, which
     * floors division by 16. Block 31 gives chunk 1, block -1 gives chunk -1 and block -17 gives
     * chunk -2, where plain integer division would give 0 and -1 for the last two.
     */
    private static int centreChunkX(CommandContext<CommandSourceStack> command) {
        return BlockPosArgument.getBlockPos(command, "centre").getX() >> 4;
    }

    /**
     * Same flooring conversion, applied to Z.
     */
    private static int centreChunkZ(CommandContext<CommandSourceStack> command) {
        return BlockPosArgument.getBlockPos(command, "centre").getZ() >> 4;
    }

    /**
     * Builds the level-wide report. View distances come first for any level; only for cubic levels
     * does it go on to counters from the cube repository, the generation manager, the closure
     * decoration, the pregenerator and save shedding, then one line per player.
     */
    private static int status(CommandSourceStack source) {
        var level = source.getLevel();
        List<String> facts = new ArrayList<>();
        var cubic = Cubic.isCubic(level);
        facts.add("cubic=" + cubic);
        var player = source.getPlayer();
        var serverViewDistance = level.getServer().getPlayerList().getViewDistance();
        // A player's requested distance is clamped to 2..server distance, so a request of 32 on a
        // server set to 12 reports 12, and a request of 1 reports 2. A source without a player
        // uses the server value directly.
        var horizontal = player == null
                ? serverViewDistance
                : Mth.clamp(player.requestedViewDistance(), 2, serverViewDistance);
        facts.add("view.horizontal=" + horizontal);
        facts.add("view.vertical=" + Cubic.verticalViewDistance(horizontal));
        // Non-cubic levels stop here, so the repository, worldgen and player services are never
        // queried for them.
        if (!cubic) {
            return report(source, "MC3-DEBUG-STATUS level=" + level.dimension().identifier(), facts);
        }
        // Each service may be absent for this level. Absence is reported as a fact rather than
        // treated as an error, so the rest of the report still appears.
        var repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            facts.add("cubes.repository=absent");
        } else {
            facts.add("cubes.allocated=" + repository.allocatedCubeCount());
            facts.add("cubes.referenced=" + repository.referencedCubeCount());
            facts.add("cubes.generationsQueued=" + repository.queuedGenerationCount());
            facts.add("cubes.generationsActive=" + repository.activeGenerationCount());
            facts.add("cubes.terminalFailures=" + repository.terminalFailureCount());
            facts.add("cubes.lightRefreshes=" + repository.engineLightRefreshCount());
            facts.add("cubes.lightSkyRewrites=" + repository.engineLightSkyRewriteCount());
            facts.add("cubes.lightBlockRewrites=" + repository.engineLightBlockRewriteCount());
        }
        var generation = LayerGenerationManager.getIfPresentOrNull(level);
        if (generation == null) {
            facts.add("worldgen.manager=absent");
        } else {
            var snapshot = generation.snapshot();
            facts.add("worldgen.demanders=" + snapshot.players());
            facts.add("worldgen.demanded=" + snapshot.demanded());
            facts.add("worldgen.waiting=" + snapshot.waiting());
            facts.add("worldgen.queued=" + snapshot.queued());
            facts.add("worldgen.active=" + snapshot.active());
            facts.add("worldgen.ready=" + snapshot.ready());
            facts.add("worldgen.blocked=" + snapshot.blocked());
        }
        // Only a LayeredChunkGenerator supplies closure metrics; any other generator gets the
        // absent marker through the same formatter.
        if (level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered) {
            facts.add(unifiedClosureFact(layered.unifiedClosureAdmissionMetrics()));
        } else {
            facts.add(unifiedClosureFact(null));
        }
        facts.add("pregen=" + CubePregenerator.status(level));
        // Relies on the level's chunk map implementing ChunkSaveBackpressure.Stats; the cast
        // throws ClassCastException if it does not.
        facts.add("saves.shed=" + ((ChunkSaveBackpressure.Stats) level.getChunkSource().chunkMap)
                .mc3$shedColumnStores());
        // Every player in the level is listed, not only the caller, and each view distance is
        // clamped the same way as above.
        for (var other : level.players()) {
            var sender = CubeTracker.sender(other).debugSnapshot();
            var playerHorizontal = Mth.clamp(other.requestedViewDistance(),
                    2, serverViewDistance);
            var playerVertical = Cubic.verticalViewDistance(playerHorizontal);
            // The expected count is taken with one more than the horizontal distance, so a player
            // with view 10 is checked against a horizontal radius of 11, together with the
            // vertical distance derived from 10.
            var expected = CubeTrackingView.countContained(
                    CubePos.ofBlock(other.getBlockX(), other.getBlockY(), other.getBlockZ()),
                    playerHorizontal + 1,
                    playerVertical
            );
            facts.add(String.format(
                    Locale.ROOT,
                    "player.%s viewHorizontal=%d viewVertical=%d expected=%d pending=%d sent=%d delivered=%d refresh=%d forgets=%d preparing=%d terminalFailures=%d unackedBatches=%d",
                    other.getGameProfile().name(), playerHorizontal, playerVertical, expected,
                    sender.pending(),
                    sender.sent(), sender.delivered(), sender.refreshPending(),
                    sender.pendingForgets(), sender.preparing(), sender.terminalPreparationFailures(),
                    sender.unacknowledgedBatches()));
        }
        return report(source, "MC3-DEBUG-STATUS level=" + level.dimension().identifier(), facts);
    }

    /**
     * Admission numbers of the unified closure decoration, or an absent marker
     * when the level's generator provides none.
     */
    static String unifiedClosureFact(UnifiedClosureDecoration.@Nullable AdmissionMetrics metrics) {
        // Null is the case that yields the absent marker; the status report passes null whenever
        // the generator is not layered.
        if (metrics == null) {
            return "worldgen.closure=absent";
        }
        // The footprint key carries pristineSectionsPerClosure, so the printed label differs from
        // the accessor name.
        return String.format(
                Locale.ROOT,
                "worldgen.closure=limit=%d active=%d queued=%d cacheCapacity=%d cacheEntries=%d footprint=%d terrainComputed=%d sectionCopies=%d",
                metrics.limit(), metrics.active(), metrics.queued(),
                metrics.cacheCapacity(), metrics.cacheEntries(),
                metrics.pristineSectionsPerClosure(), metrics.terrainSectionsComputed(),
                metrics.sectionCopies());
    }

    /**
     * Reports one cube from three viewpoints: the repository's residency and references, the
     * generation manager's decoration readiness, and the calling player's sender state for that
     * cube when the source is a player.
     */
    private static int cube(CommandSourceStack source, CubePos pos) {
        var level = source.getLevel();
        List<String> facts = new ArrayList<>();
        var repository = LevelCubeRepository.getIfPresentOrNull(level);
        if (repository == null) {
            facts.add("repository=absent");
        } else {
            facts.add("resident=" + repository.isResident(pos));
            facts.add("referenced=" + repository.isReferencedResident(pos));
            facts.add("references=" + repository.referenceCount(pos));
            facts.add("runtimePublished=" + repository.isRuntimePublishedResident(pos));
            // Status, provenance and light are read only for a referenced resident cube. An
            // unreferenced or absent cube yields just the four residency lines above.
            var resident = repository.getReferencedResidentOrNull(pos);
            if (resident != null) {
                facts.add("status=" + resident.status().getName());
                var provenance = resident.terrainProvenance();
                facts.add("provenance.kind=" + provenance.kind().serializedName());
                facts.add("provenance.generatedOnly=" + provenance.isGeneratedOnly());
                facts.add("light.authoritative=" + resident.hasAuthoritativeLight());
            }
        }
        var generation = LayerGenerationManager.getIfPresentOrNull(level);
        if (generation != null) {
            facts.add("decoration.ready=" + generation.isCubeReady(level, pos));
            facts.add("decoration.published=" + generation.isCubePublishedForTicks(pos));
            facts.add("decoration.readyForDelivery=" +
                    generation.isCubeDecorationReadyForDelivery(pos));
        } else {
            facts.add("decoration.manager=absent");
        }
        var player = source.getPlayer();
        // Sources without a player skip the player section instead of failing.
        if (player != null) {
            var sender = CubeTracker.sender(player);
            var state = sender.debugCubeState(pos);
            facts.add("player.tracked=" + CubeTracker.isTracking(player, level, pos));
            facts.add("player.payloadSent=" + state.sent());
            // usable is read through sender.hasSent rather than from the state snapshot used by
            // the neighbouring lines.
            facts.add("player.usable=" + sender.hasSent(pos));
            facts.add("player.pending=" + state.pending());
            facts.add("player.refreshPending=" + state.refreshPending());
            facts.add("player.forgetPending=" + state.forgetPending());
            facts.add("player.preparing=" + state.preparing());
            facts.add("player.staleInFlight=" + state.staleInFlight());
            facts.add("player.deferred=" + state.deferred());
            facts.add("player.failureBlocked=" + state.failureBlocked());
            facts.add("player.currentAcknowledged=" + state.currentAcknowledged());
        }
        return report(
                source,
                "MC3-DEBUG-CUBE cube=(" + pos.x() + "," + pos.y() + "," + pos.z() + ")",
                facts
        );
    }

    /**
     * Needs a player source; without one it fails with result 0 and sends no report.
     */
    private static int sender(CommandSourceStack source) {
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("/mc3 sender requires a player"));
            return 0;
        }
        var snapshot = CubeTracker.sender(player).debugSnapshot();
        // Casting through Object lets the compiler accept a cast from the chunk sender's declared
        // class to the access interface. At run time the cast succeeds only if the object
        // implements PlayerChunkSenderAccess.
        var access = (PlayerChunkSenderAccess) (Object) player.connection.chunkSender;
        // The first nine lines come from the cube sender's snapshot, and the quota lines come from
        // the connection's chunk sender through the access interface. The two quota rates are
        // printed with one decimal place.
        List<String> facts = List.of(
                "pending=" + snapshot.pending(),
                "refreshPending=" + snapshot.refreshPending(),
                "sent=" + snapshot.sent(),
                "delivered=" + snapshot.delivered(),
                "pendingForgets=" + snapshot.pendingForgets(),
                "preparing=" + snapshot.preparing(),
                "terminalPreparationFailures=" + snapshot.terminalPreparationFailures(),
                "repeatedTerminalFailures=" + snapshot.repeatedTerminalFailures(),
                "unacknowledgedBatches=" + snapshot.unacknowledgedBatches(),
                String.format(Locale.ROOT, "quota.batch=%.1f", access.mc3$getBatchQuota()),
                String.format(Locale.ROOT, "quota.desiredPerTick=%.1f", access.mc3$getDesiredChunksPerTick()),
                "quota.memory=" + access.mc3$isMemoryConnection(),
                "quota.unacknowledged=" + access.mc3$getUnacknowledgedBatches(),
                "quota.maxUnacknowledged=" + access.mc3$getMaxUnacknowledgedBatches()
        );
        return report(source, "MC3-DEBUG-SENDER player=" + player.getGameProfile().name(), facts);
    }

    /**
     * Fails with result 0 when the level has no generation manager, before any column state or
     * summary is read.
     */
    private static int bands(CommandSourceStack source, @Nullable ChunkPos column) {
        var level = source.getLevel();
        var generation = LayerGenerationManager.getIfPresentOrNull(level);
        if (generation == null) {
            source.sendFailure(Component.literal(
                    "No deferred generation manager in " + level.dimension().identifier()));
            return 0;
        }
        List<String> facts = new ArrayList<>();
        if (column != null) {
            // Writes one line per layer state of the column, and a null phase prints as none. An
            // empty list still produces the header on its own.
            for (var state : generation.debugColumnStates(column)) {
                facts.add(String.format(
                        Locale.ROOT,
                        "layer=%d..%d phase=%s ready=%s ticksPublished=%s nextAttemptTick=%d",
                        state.layer().minY(),
                        state.layer().maxY(),
                        state.phase() == null ? "none" : state.phase(),
                        state.ready(),
                        state.ticksPublished(),
                        state.nextAttemptTick()));
            }
            return report(
                    source,
                    "MC3-DEBUG-BANDS chunk=(" + column.x() + "," + column.z() + ")",
                    facts);
        }
        // Without a column, the summary counters come first, followed by one line per active job.
        var snapshot = generation.snapshot();
        facts.add("players=" + snapshot.players());
        facts.add("demanded=" + snapshot.demanded());
        facts.add("waiting=" + snapshot.waiting());
        facts.add("queued=" + snapshot.queued());
        facts.add("active=" + snapshot.active());
        facts.add("ready=" + snapshot.ready());
        facts.add("blocked=" + snapshot.blocked());
        for (var job : generation.debugActiveJobs()) {
            // Age is the nanoTime difference divided by 1,000,000 and truncated, so a job started
            // 2,500,000,000 ns ago shows ageMs=2500. nanoTime values are meaningful only as
            // differences within one JVM, which is how they are used here.
            var ageMillis = (System.nanoTime() - job.startedNanos()) / 1_000_000L;
            facts.add(String.format(
                    Locale.ROOT,
                    "activeJob chunk=(%d,%d) layer=%d..%d ageMs=%d",
                    job.key().chunkX(),
                    job.key().chunkZ(),
                    job.key().layer().minY(),
                    job.key().layer().maxY(),
                    ageMillis));
        }
        return report(
                source,
                "MC3-DEBUG-BANDS level=" + level.dimension().identifier(),
                facts);
    }

    /**
     * Reports the engine's sky and block light, the direct-sky exposure factor to two decimals
     * and, for cubic levels only, the direct-sky brightness, followed by the cube-side legality
     * and light checks.
     */
    private static int light(CommandSourceStack source, BlockPos pos) {
        var level = source.getLevel();
        List<String> facts = new ArrayList<>();
        facts.add("engine.sky=" + level.getBrightness(LightLayer.SKY, pos));
        facts.add("engine.block=" + level.getBrightness(LightLayer.BLOCK, pos));
        facts.add(String.format(Locale.ROOT, "directSky.exposure=%.2f",
                DirectSkyExposure.factor(level, pos)));
        if (Cubic.isCubic(level)) {
            facts.add("directSky.brightness=" + DirectSkyExposure.skyBrightnessForCubic(level, pos));
        }
        var legal = CubeBlockAddress.isLegal(pos);
        facts.add("cube.legal=" + legal);
        var authoritativeLight = CubicNaturalSpawning.hasAuthoritativeCubeLight(level, pos);
        facts.add("cube.authoritativeLight=" + authoritativeLight);
        // failsClosed is just the negation of authoritativeLight: without authoritative cube
        // light, the spawn gate is reported as refusing.
        facts.add("spawnGate.failsClosed=" + !authoritativeLight);
        return report(source, "MC3-DEBUG-LIGHT pos=(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")", facts);
    }

    /**
     * Runs the same checks a spawn would face at pos and reports which one stops it.
     */
    private static int spawnCheck(CommandSourceStack source, BlockPos pos) {
        var level = source.getLevel();
        var legal = CubeBlockAddress.isLegal(pos);
        // The && short-circuit means the envelope query runs only for legal positions. An illegal
        // position reports residencyEnvelope=false without asking.
        var envelope = legal && CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos);
        var authoritativeLight = CubicNaturalSpawning.hasAuthoritativeCubeLight(level, pos);
        // gate names the first failed check in the order legal, envelope, light. For example, a
        // legal position outside the envelope whose light is also unknown reports
        // residency-envelope, and only a position that passes all three reports none.
        String gate = !legal ? "illegal-position"
                : !envelope ? "residency-envelope"
                : !authoritativeLight ? "unknown-light-fail-closed"
                : "none";
        // admittedByMc3Gates is true exactly when gate is none.
        List<String> facts = List.of(
                "legal=" + legal,
                "residencyEnvelope=" + envelope,
                "authoritativeLight=" + authoritativeLight,
                "engine.sky=" + level.getBrightness(LightLayer.SKY, pos),
                "engine.block=" + level.getBrightness(LightLayer.BLOCK, pos),
                String.format(Locale.ROOT, "directSky.exposure=%.2f",
                        DirectSkyExposure.factor(level, pos)),
                "gate=" + gate,
                "admittedByMc3Gates=" + (legal && envelope && authoritativeLight));
        return report(source, "MC3-DEBUG-SPAWNCHECK pos=(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")", facts);
    }

    /**
     * Compares the living mobs in the level against the last spawn state's per-category counts and
     * against a cap derived from the spawnable chunk count. label only appears in the header.
     */
    private static int spawnStats(CommandSourceStack source, String label) {
        var level = source.getLevel();
        // May be null. The null case is reported as spawnState.available=false and is treated as
        // zero spawnable chunks and zero counted mobs per category.
        var state = level.getChunkSource().getLastSpawnState();
        Map<MobCategory, Integer> actualCounts = new EnumMap<>(MobCategory.class);
        int actualTotal = 0;
        int invalidLegal = 0;
        int invalidEnvelope = 0;
        var cubic = Cubic.isCubic(level);
        for (var entity : level.getAllEntities()) {
            // Only living Mob instances count, and MISC-category mobs are skipped here and in the
            // per-category lines below.
            if (entity instanceof Mob mob && mob.isAlive()) {
                var category = mob.getType().getCategory();
                if (category == MobCategory.MISC) {
                    continue;
                }
                actualCounts.merge(category, 1, Integer::sum);
                actualTotal++;
                var pos = mob.blockPosition();
                // Each mob lands in at most one invalid bucket. An illegal position counts as
                // invalid.legal, and the envelope check runs only for legal positions in cubic
                // levels.
                if (!CubeBlockAddress.isLegal(pos)) {
                    invalidLegal++;
                } else if (cubic && !CubicNaturalSpawning.hasReferencedResidentSpawnEnvelope(level, pos)) {
                    invalidEnvelope++;
                }
            }
        }
        int spawnableChunks = state == null ? 0 : state.getSpawnableChunkCount();
        int spawnDiameter = 17;
        List<String> facts = new ArrayList<>();
        facts.add("gamerule.spawnMobs=" + level.getGameRules().get(GameRules.SPAWN_MOBS));
        facts.add("cubic=" + cubic);
        facts.add("players=" + level.players().size());
        facts.add("spawnState.available=" + (state != null));
        facts.add("spawnableChunks=" + spawnableChunks);
        facts.add("actual.total=" + actualTotal);
        facts.add("invalid.legal=" + invalidLegal);
        facts.add("invalid.envelope=" + invalidEnvelope);
        for (var category : MobCategory.values()) {
            if (category == MobCategory.MISC) {
                continue;
            }
            int counted = state == null ? 0 : state.getMobCategoryCounts().getInt(category);
            // The cap scales each category's per-chunk maximum by spawnableChunks over 17 × 17 =
            // 289, with truncating division. A maximum of 70 with 289 chunks gives 70, and with
            // 100 chunks gives 7000 / 289 = 24.
            int cap = category.getMaxInstancesPerChunk() * spawnableChunks / (spawnDiameter * spawnDiameter);
            facts.add("category." + category.getName() + ".actual=" + actualCounts.getOrDefault(category, 0));
            facts.add("category." + category.getName() + ".counted=" + counted);
            facts.add("category." + category.getName() + ".cap=" + cap);
        }
        return report(source, "MC3-DEBUG-SPAWNSTATS label=" + label + " level=" + level.dimension().identifier(), facts);
    }

    /**
     * A null argument only reads the flag. A boolean first writes it into the shared config and
     * saves it, so the reported value is the one just stored.
     */
    private static int traffic(CommandSourceStack source, @Nullable Boolean enabled) {
        if (enabled != null) {
            Mc3Config.get().debugCubeTraffic = enabled;
            Mc3Config.save();
        }
        return report(source, "MC3-DEBUG-TRAFFIC", List.of("debugCubeTraffic=" + Mc3Config.get().debugCubeTraffic));
    }

    /**
     * Requires a player source. The heal is handed to CubeTracker for the player's current level,
     * and the report line is fixed text that does not reflect any result of healCubeView.
     */
    private static int heal(CommandSourceStack source) {
        var player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("/mc3 heal requires a player"));
            return 0;
        }
        CubeTracker.healCubeView(player, player.level());
        return report(source, "MC3-DEBUG-HEAL player=" + player.getGameProfile().name(), List.of("healCubeView=queued"));
    }

    /**
     * Sends the header, then each fact as its own chat line in list order, to the caller only
     * because the broadcast flag is false. It always returns 1, so reports count as success even
     * when their facts record absent services.
     */
    private static int report(CommandSourceStack source, String header, List<String> facts) {
        source.sendSuccess(() -> Component.literal(header), false);
        for (var fact : facts) {
            source.sendSuccess(() -> Component.literal(fact), false);
        }
        return 1;
    }

    /**
     * The result is Mc3Profiler.start's own return value. Success messages are broadcast to
     * operators, failures go to the caller, and the Environment is built from this server.
     */
    private static int profileStart(CommandSourceStack source, int seconds) {
        return Mc3Profiler.start(
                seconds,
                Environment.from(source.getServer()),
                component -> source.sendSuccess(() -> component, true),
                source::sendFailure);
    }

    /**
     * Uses the same callback pairing as profileStart, with success broadcast and failure sent to
     * the caller.
     */
    private static int profileStop(CommandSourceStack source) {
        return Mc3Profiler.stop(
                component -> source.sendSuccess(() -> component, true),
                source::sendFailure);
    }

    /**
     * status receives only a success callback, so every message it produces is broadcast to
     * operators.
     */
    private static int profileStatus(CommandSourceStack source) {
        return Mc3Profiler.status(component -> source.sendSuccess(() -> component, true));
    }
}
