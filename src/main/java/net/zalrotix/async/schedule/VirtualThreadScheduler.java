package net.zalrotix.async.schedule;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * <p>
 * Runs tasks on virtual threads,
 * allowing them to be shutdown gracefully using an {@link AutoCloseable} class.
 * </p>
 */
public final class VirtualThreadScheduler implements Scheduler, AutoCloseable {
	/**
	 * Per-thread default scheduler; scheduled tasks set it on their own virtual thread.
	 */
	private static final ThreadLocal<Optional<VirtualThreadScheduler>> CONTEXT = ThreadLocal.withInitial(Optional::empty);
	public static VirtualThreadScheduler instance() { return instance(VirtualThreadScheduler::new); }

	/**
	 * <p>
	 * Returns the scheduler of the current thread's context.
	 * Creates a new one (and stores it in the context) if the current thread has none.
	 * </p>
	 * @see #instance()
	 * @param defaultInstance creates the fallback scheduler if no instance is found
	 * @return a promise-land scheduler
	 */
	public static VirtualThreadScheduler instance(Supplier<VirtualThreadScheduler> defaultInstance) {
		var current = CONTEXT.get();
		// defaultInstance runs only when this thread has none, and the result is stored for this
		// thread only.
		if (current.isEmpty()) CONTEXT.set(current = Optional.of(defaultInstance.get()));
		return current.get();
	}

	private VirtualThreadScheduler() {}

	private final CompletableFuture<?> shutdownFuture = new CompletableFuture<>();
	/**
	 * Wakes up sleeping tasks, stops accepting new tasks
	 * and waits up to {@link #AWAIT_TIMEOUT_MILLIS} for running tasks before interrupting them.
	 */
	@Override
	public void close() {
		// Clears the context only on the thread calling close.
		CONTEXT.set(Optional.empty());
		// Completed first so tasks blocked in sleep wake right away instead of holding up
		// termination.
		shutdownFuture.complete(null);
		executorService.shutdown();

		var awaitDone = false;
		// An interrupted wait leaves awaitDone false, so running tasks get interrupted too; the
		// caller's interrupt status is restored.
		try { awaitDone = executorService.awaitTermination(AWAIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		if (!awaitDone)
			executorService.shutdownNow();
	}

	/**
	 * <p>How long {@linkplain #close()} waits for running tasks, in milliseconds</p>
	 * <p>When the timeout expires, the exceeding tasks are <b>shutdown</b>/interrupted</p>
	 */
	public static final long AWAIT_TIMEOUT_MILLIS = 5000;

	/**
	 * The result of {@link #sleep(long, TimeUnit)}.
	 */
	public sealed interface SleepResult {
		record SleepComplete() implements SleepResult {}
		record Interrupted(VirtualThreadScheduler interrupted, long remaining, TimeUnit unit) implements SleepResult {
			public SleepResult goBackToSleep() { return interrupted.sleep(remaining, unit); }
		}
		record ShuttingDown() implements SleepResult {}
	}
	/**
	 * <p>
	 * Sleep the current thread for a specified period of time,
	 * waking up early if this scheduler shuts down.
	 * </p>
	 * @return {@link SleepResult.ShuttingDown} if this scheduler is shutting down,
	 * {@link SleepResult.Interrupted} with the remaining time if the thread was interrupted,
	 * {@link SleepResult.SleepComplete} otherwise
	 */
	public SleepResult sleep(long timeout, TimeUnit unit) {
		var start = System.nanoTime();
		// Returning normally means shutdown has begun; after close this returns at once. On
		// interrupt, the remaining time stays in nanoseconds: converted back to the caller's unit
		// it would truncate, and sleep(2, SECONDS) broken off after 1.5 s would leave 0 SECONDS.
		// ExecutionException cannot occur because shutdownFuture is only ever completed with null.
		try { shutdownFuture.get(timeout, unit); return new SleepResult.ShuttingDown(); }
		catch (InterruptedException ignored) { return new SleepResult.Interrupted(this, Math.max(unit.toNanos(timeout) - (System.nanoTime() - start), 0L), TimeUnit.NANOSECONDS); }
		catch (TimeoutException ignored) { return new SleepResult.SleepComplete(); }
		catch (ExecutionException e) { throw new AssertionError("Unreachable exception", e); }
	}

	/**
	 * Each task gets a new virtual thread, so the thread-locals set below don't carry over between
	 * tasks; after shutdown, submit throws RejectedExecutionException.
	 */
	private final ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();

	private static final ThreadLocal<Optional<VirtualThreadScheduler>> OWNER = ThreadLocal.withInitial(Optional::empty);
	/**
	 * Returns the scheduler running the current task, if any.
	 */
	public static Optional<VirtualThreadScheduler> owner() { return OWNER.get(); }

	@Override
	public Future<?> schedule(Runnable task) {
		return executorService.submit(() -> {
			// Lets the task find its scheduler via owner, and lets TryParent or instance schedule
			// nested tasks on this same scheduler.
			OWNER.set(Optional.of(this));
			CONTEXT.set(Optional.of(this));
			task.run();
		});
	}

	@Override
	public Future<?> scheduleDelay(long delay, TimeUnit unit) {
		// The returned future completes when the delay ends or early when the scheduler shuts
		// down.
		return schedule(() -> sleep(delay, unit));
	}

	@Override
	public Future<?> scheduleRepeating(long period, TimeUnit unit, Consumer<LoopState> task) {
		return schedule(() -> {
			var iter = new AtomicInteger();
			var loop = new LoopState(iter);

			for (;;) {
				var start = System.nanoTime();
				// The start time is taken before the task, so its run time counts toward the
				// period.
				try {
					task.accept(loop);
				} catch (Throwable t) {
					loop.stop();
					throw t;
				}
				if (loop.stopped()) return;

				// TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing.
				var time = TimeUnit.NANOSECONDS.convert(period, unit);
				var delta = System.nanoTime() - start;
				// With a 100 ms period a 30 ms run sleeps 70 ms and a 120 ms run sleeps 0, which
				// still sees a shutdown or an interrupt (as from cancelling the future); either ends
				// the loop.
				if (!(sleep(Math.max(time - delta, 0L), TimeUnit.NANOSECONDS) instanceof SleepResult.SleepComplete)) {
					// The scheduler is shutting down or the task was cancelled
					loop.stop();
					return;
				}

				// Incremented only after a full iteration and its wait, so the first call sees
				// iteration 0.
				iter.getAndIncrement();
			}
		});
	}

	/**
	 * <p>
	 * A wrapper class delegating to the VirtualThreadScheduler of the current thread's context.
	 * </p>
	 * <p>
	 * If a current parent scheduler is not found at the time of scheduling, errors.
	 * </p>
	 */
	public static final class TryParent implements Scheduler {
		/**
		 * Shared instance.
		 */
		public static final TryParent INSTANCE = new TryParent();
		/**
		 * Returns the shared instance.
		 */
		public static TryParent instance() { return INSTANCE; }

		public static final class ParentVirtualThreadSchedulerNotFoundException extends RuntimeException {
			public ParentVirtualThreadSchedulerNotFoundException() {
				super("Expected for this to be called in a VirtualThreadScheduler containing thread. " +
					"If you are trying to enter the Promise-land, try making a VirtualThreadScheduler by calling `instance()`, " +
					"but make sure to close (or auto-close) it whenever you are ready for a shutdown.");
			}
		}

		/**
		 * @return the current parent in the context of this thread, if any
		 */
		public Optional<VirtualThreadScheduler> context() { return CONTEXT.get(); }
		/**
		 * Get the current parent in the context of this thread.
		 * Errors if not found.
		 */
		public VirtualThreadScheduler get() {
			// A thread has a context only inside a task of some scheduler or after it called
			// instance.
			return context().orElseThrow(ParentVirtualThreadSchedulerNotFoundException::new);
		}

		@Override
		public Future<?> schedule(Runnable task) {
			return get().schedule(task);
		}
		@Override
		public Future<?> scheduleDelay(long delay, TimeUnit unit) {
			return get().scheduleDelay(delay, unit);
		}
		@Override
		public Future<?> scheduleRepeating(long period, TimeUnit unit, Consumer<LoopState> task) {
			return get().scheduleRepeating(period, unit, task);
		}
	}
}
