/*
 * Generates a bounded volume of cubes for a cubic level. A ball or band plan is clamped to the
 * world border, and one Task per level is registered in a shared map; each server tick of that
 * level advances its task. The task pulls columns from the plan's cursor and retains and requests
 * their cubes, limited by a per-tick cube budget and a window of in-flight columns. It polls the
 * generation futures, retries a failed column once, and releases a column's cubes when it finishes
 * or finally fails. A resume file is written periodically and on pause, and a level with no task
 * reads it once to continue.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LayerGenerationManager.LayerKey;
import dev.mc3.worldgen.LayeredChunkGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side driver for the {@code /mc3 pregen} command: generates a bounded volume of cubes
 * under MC3 layered world generation.
 *
 * <p>Admission is lazy and per-column: a bounded window of columns advances through admission,
 * generation and release, so the number of retained cubes stays bounded.
 *
 * <p>Generation tickets are renewed every tick for in-flight columns that still have pending
 * generation.
 */
public final class CubePregenerator {
	/** Columns allowed in flight at once; bounds peak retained resident cubes. */
	private static final int IN_FLIGHT_COLUMN_WINDOW = 64;
	/** Cube admissions allowed in one server tick. */
	private static final int MAX_CUBE_ADMISSIONS_PER_TICK = 256;
	/** Progress-log cadence in ticks (5 seconds). */
	private static final int PROGRESS_LOG_INTERVAL_TICKS = 100;

	/**
	 * One task per level, keyed by identity. Single calls are synchronized by the wrapper, but
	 * check-then-insert sequences lock on this map so two starts or a start and a resume cannot
	 * both register a task.
	 */
	private static final Map<ServerLevel, Task> ACTIVE = Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * Terminal line (complete, stopped or failed) kept for status after the task is gone; cleared
	 * on level unload.
	 */
	private static final Map<ServerLevel, String> LAST_OUTCOME = Collections.synchronizedMap(new IdentityHashMap<>());
	/**
	 * Levels whose saved resume state has already been looked up. Guarded by {@link #ACTIVE}'s
	 * lock. Cleared on level unload.
	 */
	private static final Set<ServerLevel> RESUME_CHECKED = Collections.newSetFromMap(new IdentityHashMap<>());

	private CubePregenerator() {
	}

	/** @return {@code null} on success, or a human-readable rejection reason. */
	@Nullable
	static String startBall(
			ServerLevel level,
			int centreBlockX,
			int centreBlockY,
			int centreBlockZ,
			int radiusBlocks
	) {
		// The zero cube-Y bounds are unused on this path, since start passes minCubeY and maxCubeY
		// only to the band plan factory.
		return start(
				level,
				PregenPlan.Shape.BALL,
				centreBlockX,
				centreBlockY,
				centreBlockZ,
				radiusBlocks,
				0,
				0
		);
	}

	@Nullable
	static String startBand(
			ServerLevel level,
			int centerChunkX,
			int centerChunkZ,
			int radiusChunks,
			int minCubeY,
			int maxCubeY
	) {
		// Chunk centre is turned into block coordinates so start has one signature; start shifts
		// back with >> 4. For example, chunk -3 becomes block -48 and returns to chunk -3.
		return start(
				level,
				PregenPlan.Shape.BAND,
				centerChunkX << 4,
				0,
				centerChunkZ << 4,
				radiusChunks,
				minCubeY,
				maxCubeY
		);
	}

	@Nullable
	private static String start(
			ServerLevel level,
			PregenPlan.Shape shape,
			int centreBlockX,
			int centreBlockY,
			int centreBlockZ,
			int radius,
			int minCubeY,
			int maxCubeY
	) {
		// Rejections are returned as text rather than thrown; a null result means the task was
		// registered.
		if (!Cubic.isCubic(level)) {
			return "level " + level.dimension().identifier() + " is not cubic; /mc3 pregen only drives MC3 layered generation";
		}
		if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
			return "level " + level.dimension().identifier() + " does not use MC3 layered world generation";
		}

		List<LayerKey> layers = layered.layers().stream().map(LayerKey::of).toList();
		final PregenPlan plan;
		// Plan factories signal invalid parameters with IllegalArgumentException, whose message
		// becomes the rejection reason shown to the caller.
		try {
			plan = shape == PregenPlan.Shape.BALL
					? createBallPlan(level, layers, centreBlockX, centreBlockY, centreBlockZ, radius)
					: createPlan(level, layers, centreBlockX >> 4, centreBlockZ >> 4, radius, minCubeY, maxCubeY);
		} catch (IllegalArgumentException invalid) {
			return invalid.getMessage();
		}

		final Task task;
		// Registration is done under the map's lock so the duplicate check and insert are atomic.
		synchronized (ACTIVE) {
			if (ACTIVE.containsKey(level)) {
				return "a pregeneration task is already running in this level; use /mc3 pregen status or /mc3 pregen stop";
			}
			// The task stores the cube-Y range the plan actually covers, which is what gets
			// written to the resume file.
			task = new Task(level, plan, plan.coverageMinCubeY(), plan.coverageMaxCubeY());
			ACTIVE.put(level, task);
		}
		// Logging and the first save happen outside the lock; saving at once means a resume file
		// exists before the first periodic save.
		task.logStart();
		task.saveResumeState();
		return null;
	}

	private static PregenPlan createBallPlan(
			ServerLevel level,
			List<LayerKey> layers,
			int centreBlockX,
			int centreBlockY,
			int centreBlockZ,
			int radiusBlocks
	) {
		// Border bounds in blocks are floored and shifted to chunk coordinates, then clamped into
		// the cube coordinate range. For example, a minimum X of -100.5 floors to -101, and -101
		// >> 4 gives chunk -7.
		WorldBorder border = level.getWorldBorder();
		return PregenPlan.createBall(
				centreBlockX,
				centreBlockY,
				centreBlockZ,
				radiusBlocks,
				layers,
				Math.max(CubePos.MIN_COORDINATE, Mth.floor(border.getMinX()) >> 4),
				Math.min(CubePos.MAX_COORDINATE, Mth.floor(border.getMaxX()) >> 4),
				Math.max(CubePos.MIN_COORDINATE, Mth.floor(border.getMinZ()) >> 4),
				Math.min(CubePos.MAX_COORDINATE, Mth.floor(border.getMaxZ()) >> 4)
		);
	}

	private static PregenPlan createPlan(
			ServerLevel level,
			List<LayerKey> layers,
			int centerChunkX,
			int centerChunkZ,
			int radiusChunks,
			int minCubeY,
			int maxCubeY
	) {
		// Same border-to-chunk clamping as the ball plan.
		WorldBorder border = level.getWorldBorder();
		return PregenPlan.create(
				centerChunkX,
				centerChunkZ,
				radiusChunks,
				minCubeY,
				maxCubeY,
				layers,
				Math.max(CubePos.MIN_COORDINATE, Mth.floor(border.getMinX()) >> 4),
				Math.min(CubePos.MAX_COORDINATE, Mth.floor(border.getMaxX()) >> 4),
				Math.max(CubePos.MIN_COORDINATE, Mth.floor(border.getMinZ()) >> 4),
				Math.min(CubePos.MAX_COORDINATE, Mth.floor(border.getMaxZ()) >> 4)
		);
	}

	/**
	 * Each dimension keeps its own state file under its storage folder inside the world root.
	 */
	private static Path stateFileFor(ServerLevel level) {
		return PregenResumeState.stateFile(
				DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
		);
	}

	/**
	 * A delete failure is only logged, so stop and task completion carry on regardless.
	 */
	private static void deleteResumeState(ServerLevel level) {
		try {
			PregenResumeState.delete(stateFileFor(level));
		} catch (IOException failure) {
			Mc3.LOGGER.error(
					"Failed to delete the pregeneration resume state for {}",
					level.dimension().identifier(),
					failure
			);
		}
	}

	/**
	 * Starts a task from the level's saved resume state when the level has no active task. Called
	 * from {@link #tick}; the lookup happens once per level until it unloads. A saved state that no
	 * longer yields a valid layered plan is deleted.
	 */
	private static void resumeSavedTask(ServerLevel level) {
		synchronized (ACTIVE) {
			// The add returns false once the level is recorded, so the file is read at most once
			// per level until unload removes the entry.
			if (ACTIVE.containsKey(level) || !RESUME_CHECKED.add(level)) {
				return;
			}
		}
		// File reading is done outside the lock.
		Path stateFile = stateFileFor(level);
		final PregenResumeState state;
		try {
			state = PregenResumeState.load(stateFile);
		} catch (IOException failure) {
			Mc3.LOGGER.error(
					"MC3-PREGEN-RESUME-FAILED level={} could not read {}",
					level.dimension().identifier(),
					stateFile,
					failure
			);
			// On a read failure the file is left in place; because the level is already marked as
			// checked, it is not read again until the level unloads.
			return;
		}
		if (state == null) {
			return;
		}
		// Saved state is discarded when the generator is no longer layered, so it is not retried
		// on every load.
		if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator layered)) {
			Mc3.LOGGER.warn(
					"MC3-PREGEN-RESUME-SKIPPED level={} no longer uses MC3 layered world generation",
					level.dimension().identifier()
			);
			deleteResumeState(level);
			return;
		}
		final PregenPlan plan;
		try {
			List<LayerKey> layers = layered.layers().stream().map(LayerKey::of).toList();
			// The plan is rebuilt from the saved parameters against the current layers and the
			// current world border, so a moved border can change the resumed plan.
			plan = state.shape() == PregenPlan.Shape.BALL
					? createBallPlan(
							level,
							layers,
							state.centreBlockX(),
							state.centreBlockY(),
							state.centreBlockZ(),
							state.radiusBlocks()
					)
					: createPlan(
							level,
							layers,
							state.centerChunkX(),
							state.centerChunkZ(),
							state.radiusChunks(),
							state.minCubeY(),
							state.maxCubeY()
					);
		} catch (IllegalArgumentException invalid) {
			Mc3.LOGGER.warn("MC3-PREGEN-RESUME-SKIPPED level={} reason={}", level.dimension().identifier(), invalid.getMessage());
			deleteResumeState(level);
			return;
		}
		// The task is built before taking the lock; if a command registered a task in the
		// meantime, this one is dropped unregistered and the command's task wins.
		final Task task = new Task(level, plan, state);
		synchronized (ACTIVE) {
			if (ACTIVE.containsKey(level)) {
				return;
			}
			ACTIVE.put(level, task);
		}
		task.logResume(state);
	}

	/** Current progress for {@code /mc3 pregen status}. */
	static String status(ServerLevel level) {
		// A running task reports live progress; otherwise the last terminal line, if any, is
		// shown.
		Task task = ACTIVE.get(level);
		if (task != null) {
			return "MC3-PREGEN-STATUS " + task.progress();
		}
		String outcome = LAST_OUTCOME.get(level);
		if (outcome != null) {
			return outcome;
		}
		return "no pregeneration task has run in this level";
	}

	/** Read-only live progress; never creates or resumes a task. */
	@Nullable
	static String activeProgressOrNull(ServerLevel level) {
		Task task = ACTIVE.get(level);
		return task == null ? null : task.progress();
	}

	/** @return whether an active task was stopped. */
	static boolean stop(ServerLevel level) {
		Task task;
		synchronized (ACTIVE) {
			task = ACTIVE.remove(level);
		}
		if (task == null) {
			return false;
		}
		// Deleting the file keeps a stopped task from being resumed later; abort releases every
		// retained cube.
		deleteResumeState(level);
		String outcome = "MC3-PREGEN-STOPPED " + task.abort();
		LAST_OUTCOME.put(level, outcome);
		Mc3.LOGGER.info(outcome);
		return true;
	}

	public static boolean hasActiveTasks() {
		return !ACTIVE.isEmpty();
	}

	/** Pauses every active task, saving its resume state. */
	public static void shutdown(MinecraftServer server) {
		// Each task is removed from the map before pausing so a concurrent level tick no longer
		// sees it; pause saves the resume file and keeps it for the next start.
		for (ServerLevel level : server.getAllLevels()) {
			Task task;
			synchronized (ACTIVE) {
				task = ACTIVE.remove(level);
			}
			if (task != null) {
				Mc3.LOGGER.info("MC3-PREGEN-PAUSED shutdown: {}", task.pause());
			}
		}
	}

	/** Called once per server level tick. */
	public static void tick(ServerLevel level) {
		// A level without a task checks for saved state instead, at most once until unload.
		Task task = ACTIVE.get(level);
		if (task == null) {
			resumeSavedTask(level);
			return;
		}
		String outcome;
		try {
			outcome = task.tick();
		} catch (RuntimeException failure) {
			Mc3.LOGGER.error("Pregeneration task aborted after an unexpected error", failure);
			outcome = "MC3-PREGEN-FAILED " + task.abort();
		}
		if (outcome != null) {
			synchronized (ACTIVE) {
				// The two-argument remove only drops this exact task, so a task that replaced it
				// after a stop and a new start stays registered.
				ACTIVE.remove(level, task);
			}
			// Completed tasks delete the resume file; a failed task keeps its last saved file,
			// because abort does not save.
			if (!outcome.startsWith("MC3-PREGEN-FAILED")) {
				deleteResumeState(level);
			}
			LAST_OUTCOME.put(level, outcome);
			Mc3.LOGGER.info(outcome);
		}
	}

	/** Pauses the level's task and drops per-level state when the level unloads. */
	public static void onLevelUnload(ServerLevel level) {
		Task task;
		synchronized (ACTIVE) {
			task = ACTIVE.remove(level);
			// Clearing the check marker makes a reloaded level look up its resume file again.
			RESUME_CHECKED.remove(level);
		}
		LAST_OUTCOME.remove(level);
		if (task != null) {
			Mc3.LOGGER.info("MC3-PREGEN-PAUSED level unload: {}", task.pause());
		}
	}

	/**
	 * An admitted column: its retained cubes, their generation futures, the synthetic demander
	 * registered for deferred bands, and the retry attempt number.
	 */
	record ColumnWork(
			List<CubePos> retained,
			List<? extends CompletableFuture<?>> futures,
			@Nullable UUID demander,
			int attempt
	) {
		/**
		 * Join is called only on futures already completed exceptionally, to get the exception: a
		 * CompletionException for a failure or a CancellationException for a cancel. The first
		 * failure in list order is returned.
		 */
		@Nullable Throwable firstFailure() {
			for (CompletableFuture<?> future : futures) {
				if (future.isCompletedExceptionally()) {
					try {
						future.join();
					} catch (CompletionException | CancellationException failure) {
						return failure;
					}
				}
			}
			return null;
		}

		boolean hasPendingGeneration() {
			for (CompletableFuture<?> future : futures) {
				if (!future.isDone()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Only the first attempt retries; a retried column carries attempt 1, so a second failure
		 * is final.
		 */
		boolean shouldRetryAfterFailure() {
			return attempt == 0;
		}

		boolean isComplete(
				ServerLevel level,
				LevelCubeRepository repository,
				@Nullable LayerGenerationManager generation
		) {
			// With deferred bands, each cube must also be ready and ready for decoration delivery;
			// without them, publication alone decides.
			Predicate<CubePos> deferredBandReady = generation == null
					? null : cube -> generation.isCubeReady(level, cube) && generation.isCubeDecorationReadyForDelivery(cube);
			return CubePregenerator.columnIsComplete(
					futures,
					retained,
					repository::isRuntimePublishedResident,
					deferredBandReady
			);
		}

		@Nullable
		public UUID demander() {
			return demander;
		}
	}

	/**
	 * Columns admit their cubes only when the in-flight window has room. This bounds the number of
	 * resident cubes retained in memory.
	 */
	private static final class Task {
		private final ServerLevel level;
		private final PregenPlan plan;
		private final PregenPlan.ColumnCursor cursor;
		/**
		 * The cube-Y range is kept only to be written into the resume file.
		 */
		private final int minCubeY;
		private final int maxCubeY;
		private final LevelCubeRepository repository;
		/**
		 * Null when the config does not use deferred bands; band counts then stay zero and no
		 * demanders are registered.
		 */
		@Nullable
		private final LayerGenerationManager generation;

		/** In-flight columns keyed by packed position. */
		private final Map<Long, ColumnWork> inFlight = new HashMap<>();
		/** In-flight packed keys in admission order, with completed ones still behind them; the oldest in flight is the resume point. */
		private final ArrayDeque<Long> emissionOrder = new ArrayDeque<>();
		/** Cubes and bands of completed columns in {@link #emissionOrder}: a resume generates and counts them again. */
		private final Map<Long, long[]> completedAhead = new HashMap<>();
		/** Column whose cube requests are still being admitted, if any. */
		@Nullable
		private ColumnAdmission admission;

		/**
		 * Completion times feed the rolling ETA; only columns that complete during this task
		 * object's lifetime count.
		 */
		private final EtaTracker eta = new EtaTracker();
		private final long startedGameTime;
		private final long doneBaseline;
		/**
		 * Counters may start from a resume file. The rate shown by progress subtracts this
		 * baseline, so it covers only cubes generated since this object was created.
		 */
		private final long cubesBaseline;
		private long doneColumns;
		private long failedColumns;
		private long cubesGenerated;
		private long bandsCompleted;
		/**
		 * Countdown to the next progress log and resume save.
		 */
		private int ticksUntilProgressLog = PROGRESS_LOG_INTERVAL_TICKS;
		private boolean aborted;

		Task(ServerLevel level, PregenPlan plan, int minCubeY, int maxCubeY) {
			// A fresh task starts the cursor at the plan's first column with all counters at zero.
			this(level, plan, plan.cursor(), minCubeY, maxCubeY, 0, 0, 0, 0);
		}

		/**
		 * A resumed task positions the cursor at the saved column and restores the saved counters.
		 */
		Task(ServerLevel level, PregenPlan plan, PregenResumeState state) {
			this(
					level,
					plan,
					plan.cursorResumingAt(state.resumeColumnPacked()),
					state.minCubeY(),
					state.maxCubeY(),
					state.doneColumns(),
					state.failedColumns(),
					state.cubesGenerated(),
					state.bandsCompleted()
			);
		}

		private Task(
				ServerLevel level,
				PregenPlan plan,
				PregenPlan.ColumnCursor cursor,
				int minCubeY,
				int maxCubeY,
				long doneColumns,
				long failedColumns,
				long cubesGenerated,
				long bandsCompleted
		) {
			this.level = level;
			this.plan = plan;
			this.cursor = cursor;
			this.minCubeY = minCubeY;
			this.maxCubeY = maxCubeY;
			this.repository = LevelCubeRepository.get(level);
			// Deferred-band mode is fixed when the task is built, from the config at that moment.
			this.generation = CubePregenerator.requiresDeferredBandCompletion(Mc3Config.get())
					? LayerGenerationManager.get(level) : null;
			// Elapsed time is measured from this object's creation, so a resumed task's rate
			// excludes earlier runs.
			this.startedGameTime = level.getGameTime();
			this.doneBaseline = doneColumns;
			this.cubesBaseline = cubesGenerated;
			this.doneColumns = doneColumns;
			this.failedColumns = failedColumns;
			this.cubesGenerated = cubesGenerated;
			this.bandsCompleted = bandsCompleted;
		}

		void logStart() {
			Mc3.LOGGER.info(
					"MC3-PREGEN-START level={} shape={} centre=({}, {}, {}) radius={} columns={} totalCubes={} bandsPerColumn={}",
					level.dimension().identifier(),
					plan.shape(),
					plan.centreBlockX(),
					plan.centreBlockY(),
					plan.centreBlockZ(),
					plan.shape() == PregenPlan.Shape.BALL ? plan.radiusBlocks() : plan.radiusChunks(),
					plan.totalColumns(),
					plan.totalCubes(),
					generation == null ? 0 : plan.bandsPerColumn()
			);
		}

		void logResume(PregenResumeState state) {
			Mc3.LOGGER.info(
					"MC3-PREGEN-RESUMED level={} shape={} centre=({}, {}, {}) radius={} columns={}/{} resume=({}, {}) totalCubes={} bandsPerColumn={}",
					level.dimension().identifier(),
					plan.shape(),
					plan.centreBlockX(),
					plan.centreBlockY(),
					plan.centreBlockZ(),
					plan.shape() == PregenPlan.Shape.BALL ? plan.radiusBlocks() : plan.radiusChunks(),
					doneColumns,
					plan.totalColumns(),
					state.resumeChunkX(),
					state.resumeChunkZ(),
					plan.totalCubes(),
					generation == null ? 0 : plan.bandsPerColumn()
			);
		}

		/** @return a terminal log line when the task finished this tick; {@code null} otherwise. */
		@Nullable String tick() {
			// Polling first frees window slots from finished columns and may set up a retry
			// admission before new columns are admitted.
			pollInFlight();

			// The budget counts cube requests, not columns. A 300-cube column admits 256 cubes in
			// one tick and stays pending; the next tick admits its last 44 and leaves 212 for
			// later columns.
			int admissionBudget = MAX_CUBE_ADMISSIONS_PER_TICK;
			while (admissionBudget > 0) {
				ColumnAdmission current = admission;
				if (current == null) {
					// A new column is pulled only when no admission is pending and the window has
					// room; a retry is already in the window and takes no extra slot.
					if (inFlight.size() >= IN_FLIGHT_COLUMN_WINDOW || !cursor.hasNext()) {
						break;
					}
					long packed = cursor.next();
					current = new ColumnAdmission(packed, plan.cubesOf(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
					admission = current;
				}
				final int nextBudget;
				try {
					nextBudget = current.admit(repository, admissionBudget);
				} catch (RuntimeException failure) {
					current.releasePartial(repository);
					admission = null;
					failAdmission(current, failure);
					continue;
				}
				admissionBudget = nextBudget;
				// An incomplete admission means the budget ran out, so admission resumes next
				// tick.
				if (!current.isComplete()) {
					break;
				}
				admission = null;
				finishAdmission(current);
			}

			// Every 100 ticks the task logs progress and rewrites the resume file.
			if (--ticksUntilProgressLog <= 0) {
				ticksUntilProgressLog = PROGRESS_LOG_INTERVAL_TICKS;
				Mc3.LOGGER.info("MC3-PREGEN-PROGRESS {}", progress());
				saveResumeState();
			}
			// The task finishes only when no admission is pending, the cursor is exhausted and no
			// column is in flight.
			if (admission == null && !cursor.hasNext() && inFlight.isEmpty()) {
				return "MC3-PREGEN-COMPLETE " + progress();
			}
			return null;
		}

		private void pollInFlight() {
			Iterator<Map.Entry<Long, ColumnWork>> entries = inFlight.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<Long, ColumnWork> entry = entries.next();
				ColumnWork column = entry.getValue();
				// Failures are checked before completion, because a failed future would also stop
				// completion from ever holding.
				Throwable failure = column.firstFailure();
				if (failure != null) {
					if (column.shouldRetryAfterFailure()) {
						// Only one admission runs at a time; if another column is mid-admission,
						// the retry waits for a later poll. The old futures stay failed, so this
						// branch is taken again.
						if (admission == null) {
							Mc3.LOGGER.warn(
									"MC3-PREGEN-COLUMN-RETRY chunk=({}, {})",
									ChunkPos.getX(entry.getKey()),
									ChunkPos.getZ(entry.getKey()),
									failure
							);
							// The retry re-requests generation for the column's already retained
							// cubes without retaining them again.
							admission = new ColumnAdmission(entry.getKey(), column);
						}
						renewGenerationTicket(entry.getKey());
						continue;
					}
					// A second failure drops the column from the window and from the emission
					// order, so it no longer holds back the resume point, then releases its cubes
					// and demander.
					entries.remove();
					emissionOrder.remove(entry.getKey());
					failedColumns++;
					Mc3.LOGGER.error(
							"MC3-PREGEN-COLUMN-FAILED chunk=({}, {})",
							ChunkPos.getX(entry.getKey()),
							ChunkPos.getZ(entry.getKey()),
							failure
					);
					finishColumn(column);
					continue;
				}
				// A completed column is recorded in completedAhead because it may still sit behind
				// an older in-flight column in the emission order; the resume save then excludes
				// it from the saved counters.
				if (column.isComplete(level, repository, generation)) {
					entries.remove();
					doneColumns++;
					eta.onColumnCompleted(level.getGameTime());
					cubesGenerated += column.retained().size();
					long bands = generation == null ? 0 : plan.bandsForColumn(ChunkPos.getX(entry.getKey()), ChunkPos.getZ(entry.getKey()));
					bandsCompleted += bands;
					completedAhead.put(entry.getKey(), new long[] {column.retained().size(), bands});
					finishColumn(column);
					continue;
				}
				// The ticket is re-added on each poll only while some cube future is still
				// pending.
				if (column.hasPendingGeneration()) {
					renewGenerationTicket(entry.getKey());
				}
			}
		}

		private void renewGenerationTicket(long packed) {
			// Adds an UNKNOWN-type ticket at the FULL chunk status level for the column's chunk.
			level.getChunkSource().addTicket(
					new Ticket(TicketType.UNKNOWN, ChunkLevel.byStatus(ChunkStatus.FULL)),
					new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed))
			);
		}

		private void failAdmission(ColumnAdmission current, RuntimeException failure) {
			int x = ChunkPos.getX(current.packed());
			int z = ChunkPos.getZ(current.packed());
			failedColumns++;
			ColumnWork retryOf = current.retryOf();
			// A first admission never entered the window or the emission order, and its partial
			// retains were already released, so counting it as failed is all that remains.
			if (retryOf == null) {
				Mc3.LOGGER.error(
						"MC3-PREGEN-COLUMN-FAILED chunk=({}, {}) could not schedule cube generation",
						x,
						z,
						failure
				);
				return;
			}

			// A failed retry drops the column. The logged cause is the original futures' failure,
			// and finishColumn releases the cubes retained on the first admission.
			Mc3.LOGGER.error("Failed to reschedule a pregeneration column retry", failure);
			inFlight.remove(current.packed());
			emissionOrder.remove(current.packed());
			Mc3.LOGGER.error(
					"MC3-PREGEN-COLUMN-FAILED chunk=({}, {})",
					x,
					z,
					retryOf.firstFailure()
			);
			finishColumn(retryOf);
		}

		private void finishAdmission(ColumnAdmission current) {
			ColumnWork retryOf = current.retryOf();
			// A retry swaps in the new futures in place, keeping the retained cubes, the demander
			// and the emission-order position, and marks the final attempt.
			if (retryOf != null) {
				inFlight.replace(
						current.packed(),
						new ColumnWork(
								retryOf.retained(),
								List.copyOf(current.futures()),
								retryOf.demander(),
								retryOf.attempt() + 1
						)
				);
				renewGenerationTicket(current.packed());
				return;
			}

			int x = ChunkPos.getX(current.packed());
			int z = ChunkPos.getZ(current.packed());
			@Nullable UUID demander = null;
			// A column with no cubes gets no demander; its empty future and cube lists make it
			// complete on the next poll.
			if (generation != null && !current.retainedCubes().isEmpty()) {
				// A name-based UUID from the column coordinates, so the same column always maps to
				// the same demander id. It is registered with the column's tracking view so band
				// generation treats the column as demanded.
				demander = UUID.nameUUIDFromBytes(("mc3:pregen:" + x + ":" + z).getBytes(StandardCharsets.UTF_8));
				CubeTrackingView view = plan.columnView(x, z);
				generation.updatePlayer(demander, view.center(), view);
			}
			inFlight.put(
					current.packed(),
					new ColumnWork(List.copyOf(current.retainedCubes()), List.copyOf(current.futures()), demander, 0)
			);
			// Appended in admission order; the oldest entry still in flight becomes the saved
			// resume point.
			emissionOrder.addLast(current.packed());
			renewGenerationTicket(current.packed());
		}

		private void finishColumn(ColumnWork column) {
			for (CubePos cube : column.retained()) {
				// Each release balances the retain made when the column was first admitted.
				repository.release(cube);
			}
			if (generation != null && column.demander() != null) {
				generation.removePlayer(column.demander());
			}
		}

		/** Releases every in-flight column; idempotent. */
		String abort() {
			// The flag makes repeated calls only report progress.
			if (!aborted) {
				aborted = true;
				ColumnAdmission current = admission;
				admission = null;
				if (current != null) {
					try {
						// For a retry admission this releases nothing, since its cubes are
						// released through its entry in the window below.
						current.releasePartial(repository);
					} catch (RuntimeException failure) {
						Mc3.LOGGER.error("Failed to release a partially admitted pregeneration column", failure);
					}
				}
				for (ColumnWork column : List.copyOf(inFlight.values())) {
					try {
						// Each column is released on its own, so one failure is logged and the
						// rest are still released.
						finishColumn(column);
					} catch (RuntimeException failure) {
						Mc3.LOGGER.error("Failed to release pregeneration column", failure);
					}
				}
				inFlight.clear();
				emissionOrder.clear();
			}
			return progress();
		}

		String pause() {
			// Saving must come before abort, which clears the emission order and the admission
			// that the save reads to find the resume point.
			saveResumeState();
			return abort();
		}

		void saveResumeState() {
			// Completed columns are popped from the head until the first one still in flight. With
			// order A, B, C where B and C are done, nothing is popped and A is the resume point;
			// once A completes, all three are popped.
			while (!emissionOrder.isEmpty() && completedAhead.remove(emissionOrder.peekFirst()) != null) {
				emissionOrder.pollFirst();
			}
			// Columns completed ahead of the resume point are subtracted, because resuming there
			// generates and counts them again. In the A, B, C case, done drops by 2 along with B's
			// and C's cubes and bands.
			long done = doneColumns - completedAhead.size(), cubes = cubesGenerated, bands = bandsCompleted;
			for (long[] ahead : completedAhead.values()) {
				cubes -= ahead[0];
				bands -= ahead[1];
			}
			Long resumePacked = emissionOrder.peekFirst();
			// With nothing in flight, a fresh column mid-admission is the resume point; otherwise
			// the cursor's next column is used.
			if (resumePacked == null && admission != null && !admission.isRetry()) {
				resumePacked = admission.packed();
			}
			if (resumePacked == null && cursor.hasNext()) {
				resumePacked = cursor.peek();
			}
			Path stateFile = stateFileFor(level);
			try {
				// No resume point means the plan is exhausted, so any stale file is removed.
				if (resumePacked == null) {
					PregenResumeState.delete(stateFile);
					return;
				}
				PregenResumeState.save(
						stateFile,
						new PregenResumeState(
								plan.shape(),
								plan.centerChunkX(),
								plan.centerChunkZ(),
								plan.radiusChunks(),
								plan.centreBlockX(),
								plan.centreBlockY(),
								plan.centreBlockZ(),
								plan.radiusBlocks(),
								minCubeY,
								maxCubeY,
								ChunkPos.getX(resumePacked),
								ChunkPos.getZ(resumePacked),
								done,
								failedColumns,
								cubes,
								bands
						)
				);
			} catch (IOException failure) {
				Mc3.LOGGER.error(
						"Failed to save the pregeneration resume state for {}",
						level.dimension().identifier(),
						failure
				);
			}
		}

		/** Structured progress line with stats and ETA. */
		String progress() {
			long now = level.getGameTime();
			// At least one tick is used to avoid division by zero.
			long elapsedTicks = Math.max(1, now - startedGameTime);
			double seconds = (double) elapsedTicks / SharedConstants.TICKS_PER_SECOND;
			return String.format(
					Locale.ROOT,
					"cubes=%d/%d rate=%.1f cubes/s columns=%d/%d bands=%d failed=%d elapsed=%.0fs eta=%s",
					cubesGenerated,
					plan.totalCubes(),
					(cubesGenerated - cubesBaseline) / seconds,
					doneColumns,
					plan.totalColumns(),
					bandsCompleted,
					failedColumns,
					seconds,
					eta.describe(Math.max(0, plan.totalColumns() - doneColumns), now)
			);
		}
	}

	/**
	 * Admits one column's cube requests a budget slice at a time, so a large column can span
	 * several ticks. A fresh admission retains the cubes; a retry only re-requests the cubes of an
	 * existing column.
	 */
	static final class ColumnAdmission {
		private final long packed;
		private final List<CubePos> cubes;
		@Nullable
		private final ColumnWork retryOf;
		private final List<CubePos> retained;
		private final List<CompletableFuture<ResidentCube>> futures;
		private int next;

		ColumnAdmission(long packed, List<CubePos> cubes) {
			this.packed = packed;
			// The cube list is copied; retained grows as cubes are admitted.
			this.cubes = List.copyOf(cubes);
			this.retryOf = null;
			this.retained = new ArrayList<>(cubes.size());
			this.futures = new ArrayList<>(cubes.size());
		}

		ColumnAdmission(long packed, ColumnWork retryOf) {
			this.packed = packed;
			this.cubes = retryOf.retained();
			this.retryOf = retryOf;
			// A retry keeps its own retained list empty, so releasePartial never releases the
			// original column's retains.
			this.retained = new ArrayList<>(0);
			this.futures = new ArrayList<>(retryOf.retained().size());
		}

		long packed() {
			return packed;
		}

		boolean isRetry() {
			return retryOf != null;
		}

		@Nullable
		ColumnWork retryOf() {
			return retryOf;
		}

		List<CubePos> retainedCubes() {
			return retryOf == null ? retained : retryOf.retained();
		}

		List<CompletableFuture<ResidentCube>> futures() {
			return futures;
		}

		boolean isComplete() {
			return next >= cubes.size();
		}

		/**
		 * Returns the unused budget. The cube is recorded as retained before generation is
		 * requested, so if getOrGenerate throws, releasePartial still releases it.
		 */
		int admit(LevelCubeRepository repository, int budget) {
			int remaining = budget;
			while (remaining > 0 && next < cubes.size()) {
				CubePos cube = cubes.get(next);
				if (retryOf == null) {
					repository.retain(cube);
					retained.add(cube);
				}
				futures.add(repository.getOrGenerate(cube));
				next++;
				remaining--;
			}
			return remaining;
		}

		void releasePartial(LevelCubeRepository repository) {
			for (CubePos cube : retained) {
				repository.release(cube);
			}
			// Clearing the list makes a second call release nothing.
			retained.clear();
		}
	}

	/**
	 * Throughput ETA tracked on the server tick clock: a rolling window of column completions
	 * translated to columns per second.
	 */
	static final class EtaTracker {
		/** Rolling window over which throughput is measured (30 seconds). */
		static final long WINDOW_TICKS = 600;
		/** Samples required before a rate (and therefore an ETA) is considered meaningful. */
		static final int MIN_SAMPLES = 2;

		/**
		 * Completion game times within the window, oldest first.
		 */
		private final ArrayDeque<Long> completionTicks = new ArrayDeque<>();

		void onColumnCompleted(long gameTime) {
			// Old samples are pruned before the new one is added.
			prune(gameTime);
			completionTicks.addLast(gameTime);
		}

		/** @return columns per second over the rolling window, or {@code null} without evidence. */
		@Nullable Double rateColumnsPerSecond(long now) {
			prune(now);
			if (completionTicks.size() < MIN_SAMPLES) {
				return null;
			}
			long spanTicks = completionTicks.peekLast() - completionTicks.peekFirst();
			// All samples in one tick give no span, so no rate.
			if (spanTicks <= 0) {
				return null;
			}
			// n samples delimit n-1 inter-completion intervals.
			return (completionTicks.size() - 1) * (double) SharedConstants.TICKS_PER_SECOND / spanTicks;
		}

		String describe(long remainingColumns, long now) {
			Double rate = rateColumnsPerSecond(now);
			if (rate == null || rate <= 0.0D) {
				return "estimating";
			}
			// For example, 40 remaining columns at 0.8 columns per second give "50s".
			return String.format(Locale.ROOT, "%.0fs", remainingColumns / rate);
		}

		private void prune(long now) {
			// Drops samples more than 600 ticks older than now.
			while (!completionTicks.isEmpty() && completionTicks.peekFirst() < now - WINDOW_TICKS) {
				completionTicks.pollFirst();
			}
		}
	}

	/**
	 * Whether a column must also wait for deferred band generation and decoration before it counts
	 * as done.
	 */
	static boolean requiresDeferredBandCompletion(Mc3Config config) {
		return config.usesDeferredBands();
	}

	/**
	 * A column is complete when every cube future finished successfully, every retained cube is
	 * runtime-published, and, when deferred bands apply, every retained cube is ready for delivery.
	 */
	static boolean columnIsComplete(
			List<? extends CompletableFuture<?>> futures,
			List<CubePos> retained,
			Predicate<CubePos> runtimePublished,
			@Nullable Predicate<CubePos> deferredBandReady
	) {
		// The band predicate is optional; the other inputs are required.
		Objects.requireNonNull(futures, "futures");
		Objects.requireNonNull(retained, "retained");
		Objects.requireNonNull(runtimePublished, "runtimePublished");
		// Cube predicates are consulted only after every future has finished without failure.
		for (CompletableFuture<?> future : futures) {
			if (!future.isDone() || future.isCompletedExceptionally()) {
				return false;
			}
		}
		for (CubePos cube : retained) {
			// Because && binds tighter than ||, a cube fails if it is unpublished, or if a band
			// predicate exists and rejects it.
			if (!runtimePublished.test(cube)
					|| deferredBandReady != null && !deferredBandReady.test(cube)) {
				return false;
			}
		}
		return true;
	}
}
